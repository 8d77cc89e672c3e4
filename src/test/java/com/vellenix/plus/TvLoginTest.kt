package com.vellenix.plus

import android.app.Application
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.vellenix.plus.stubs.iptv.start
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// Login da TV (issue 16, job 2). O painel não existe aqui: o código valida direto no servidor
// Xtream que o app já conhece (lista multi_server).
@RunWith(RobolectricTestRunner::class)
class TvLoginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private lateinit var dns: String

    @Before
    fun iniciar() {
        server = start(0, File("stubs/servers/iptv/catalog.json"))
        dns = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun parar() = server.stop(0)

    private fun guardarServidor() {
        MultiServerManager.saveAvailable(app, listOf(MultiServerManager.ServerProfile("s1", "Servidor 1", dns, "teste", "teste123", true)))
    }

    private fun entrar(usuario: String, senha: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TvCatalogo.pausa(app, 1000)
        login.findViewById<EditText>(R.id.inputUsuario).setText(usuario)
        login.findViewById<EditText>(R.id.inputSenha).setText(senha)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    private fun status(login: LoginActivity) = login.findViewById<TextView>(R.id.textStatus).text.toString()

    @Test
    fun usuarioCertoBaixaOCatalogoEAbreAHome() {
        guardarServidor()
        val login = entrar("teste", "teste123")
        TvCatalogo.esperar(app) { TvCatalogo.proximaTela(app) != null }
        assertEquals(HomeActivity::class.java.name, TvCatalogo.proximaTela(app))
        assertEquals("100%", login.findViewById<TextView>(R.id.loadingPercent).text.toString())
        assertEquals(dns, AuthSessionManager.getSavedCredentials(app).dns)
        assertEquals(3, TvCatalogo.contar(app, "movies"))
    }

    @Test
    fun campoVazioESenhaErradaFicamNoLogin() {
        guardarServidor()
        val login = entrar("teste", "")
        assertEquals("Digite sua senha", login.findViewById<EditText>(R.id.inputSenha).error.toString())
        assertEquals("Informe a senha", status(login))

        login.findViewById<EditText>(R.id.inputSenha).setText("errada")
        login.findViewById<Button>(R.id.btnLogin).performClick()
        // A base https trocada que o código também tenta só desiste no tempo limite do cliente.
        TvCatalogo.esperar(app, 90) { status(login) == "Não foi possível validar seu acesso agora" }
        assertEquals(null, TvCatalogo.proximaTela(app))
        assertEquals("", AuthSessionManager.getSavedCredentials(app).dns)
    }

    @Test
    fun semServidorConhecidoORecusa() {
        // Nenhuma sessão anterior (o banco do usuário é único no processo).
        UserDB.getInstance(app).limpar()
        val login = entrar("teste", "teste123")
        TvCatalogo.esperar(app) { status(login) == "Não foi possível validar seu acesso agora" }
        assertEquals(null, TvCatalogo.proximaTela(app))
    }
}
