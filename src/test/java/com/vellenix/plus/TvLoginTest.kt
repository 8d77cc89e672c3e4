package com.vellenix.plus

import android.app.Application
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.vellenix.plus.mobile.MobileSession
import java.net.ProxySelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

// Login da TV. O painel não existe aqui: o código valida direto no servidor
// Xtream que o app já conhece (lista multi_server).
@RunWith(RobolectricTestRunner::class)
class TvLoginTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val standIn = TvCatalogo.StandIn()

    private fun guardarServidor() {
        MultiServerManager.saveAvailable(app, listOf(MultiServerManager.ServerProfile("s1", "Servidor 1", standIn.dns, "teste", "teste123", true)))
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
        assertEquals(HomeActivity::class.java.name, TvCatalogo.esperarTela(app, 90))
        assertEquals("100%", login.findViewById<TextView>(R.id.loadingPercent).text.toString())
        assertEquals(standIn.dns, AuthSessionManager.getSavedCredentials(app).dns)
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
        // A recusa do servidor responde logo (sem esperar o tempo limite de outra base).
        TvCatalogo.esperar(app, 8) { status(login) == "Não foi possível validar seu acesso agora" }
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

    // Os modos código de ativação e MAC só são escolhidos pela resposta do painel (active_login_mode);
    // sem ele a tela fica no modo normal. O que o usuário alcança: a consulta do MAC ao abrir,
    // "Login Mac" (código do revendedor / pareamento do MAC) e "Testar Grátis".
    @Test
    fun loginMacETesteGratisRecusamSemPainel() {
        UserDB.getInstance(app).limpar()
        val proxies = MobileSession.keepOffline()
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            TvCatalogo.esperar(app) { status(login) == "Não foi possível consultar o MAC agora" }

            login.findViewById<Button>(R.id.btnLoginMac).performClick()
            val codigo = ShadowDialog.getLatestDialog()
            assertTrue(codigo.isShowing)
            val pareamento = codigo.findViewById<TextView>(R.id.txtPairingState)
            TvCatalogo.esperar(app) { pareamento.text.toString() == "Sem conexão com o painel para gerar o código." }
            assertEquals("----", codigo.findViewById<TextView>(R.id.txtPairingCode).text.toString())
            codigo.findViewById<EditText>(R.id.inputResellerCode).setText("ab-12")
            codigo.findViewById<Button>(R.id.btnLinkResellerCode).performClick()
            val resposta = codigo.findViewById<TextView>(R.id.txtResellerCodeStatus)
            TvCatalogo.esperar(app) { resposta.text.toString() == "Não foi possível vincular. Verifique o código e a conexão." }
            codigo.findViewById<Button>(R.id.btnCloseResellerDialog).performClick()
            assertFalse(codigo.isShowing)

            login.findViewById<Button>(R.id.btnTestarGratis).performClick()
            val teste = ShadowDialog.getLatestDialog()
            assertTrue(teste.isShowing)
            teste.findViewById<EditText>(R.id.inputNomeTeste).setText("Maria")
            teste.findViewById<EditText>(R.id.inputWhatsappTeste).setText("(11) 98888-7777")
            teste.findViewById<Button>(R.id.btnConfirmarTesteDialog).performClick()
            assertFalse(teste.isShowing)
            assertFalse(login.findViewById<Button>(R.id.btnLogin).isEnabled)
            TvCatalogo.esperar(app) { login.findViewById<Button>(R.id.btnLogin).isEnabled }
            // Sem o endereço do painel neste build o cliente recusa a URL antes da rede; a tela
            // mostra a mensagem do erro (nas 3 tentativas) e devolve os botões.
            assertTrue(status(login), status(login).startsWith("Expected URL scheme"))
            assertEquals(null, TvCatalogo.proximaTela(app))
            assertFalse(login.isFinishing)
        } finally {
            ProxySelector.setDefault(proxies)
        }
    }
}
