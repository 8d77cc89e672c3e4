/*
 * Builds the renew screen in code, loads the panel's plans on a worker thread, and turns each plan
 * into a button that requests a PIX charge. When the charge arrives, its QR and copy-and-paste
 * code are shown. "Verificar pagamento" asks the panel for that charge's status. PaymentFlowGuard
 * is started in onCreate, marked approved when the panel reports the charge as paid, and finished
 * in onDestroy only when no approval was seen. Each worker result checks isFinishing and
 * isDestroyed before touching views.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * Tela "Renovar": planos do painel (planos), PIX gerado (gerar_pix) e consulta do pagamento
 * (pagamentos). Só o painel confirma o pagamento; enquanto ele não disser "pago" nada muda.
 */
open class RenewPaymentActivity : Activity() {

    private lateinit var txtStatus: TextView
    private lateinit var planos: LinearLayout
    private lateinit var pixArea: LinearLayout
    private lateinit var imgQr: ImageView
    private lateinit var txtPix: TextView
    /**
     * Holds the latest charge; a new plan choice replaces it. Copy and verify both read it and do
     * nothing while it is null.
     */
    private var pagamentoAtual: PanelPaymentClient.PixPayment? = null
    /**
     * Set only when a status check finds the charge paid, and read by onDestroy.
     */
    private var aprovado = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the feature is off, the activity returns before building any view or starting the
        // guard.
        if (RenewFeatureGate.finishIfDisabled(this)) return
        PaymentFlowGuard.begin(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            setBackgroundColor(Color.BLACK)
        }
        root.addView(texto("Renovar acesso", 24f))
        txtStatus = texto("Carregando planos...", 15f)
        root.addView(txtStatus)
        planos = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(planos)

        pixArea = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            visibility = View.GONE
        }
        imgQr = ImageView(this)
        // Fixed 220 × 220 dp box for the QR image.
        pixArea.addView(imgQr, LinearLayout.LayoutParams(dp(220), dp(220)))
        txtPix = texto("", 13f).apply { setTextIsSelectable(true) }
        pixArea.addView(txtPix)
        pixArea.addView(botao("Copiar código PIX") { copiarPix() })
        pixArea.addView(botao("Verificar pagamento") { verificar() })
        root.addView(pixArea)
        root.addView(botao("Fechar") { finish() })

        setContentView(ScrollView(this).apply { addView(root) })
        carregarPlanos()
    }

    override fun onDestroy() {
        // Sem aprovação, a proteção do fluxo de pagamento termina com a tela.
        if (!aprovado) PaymentFlowGuard.finish(this)
        super.onDestroy()
    }

    private fun carregarPlanos() {
        thread(name = "renew-plans") {
            val result = PanelPaymentClient.fetchPlans(applicationContext)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                planos.removeAllViews()
                // A failed request or an empty plan list shows the panel's error, or a default
                // text when that is blank.
                if (!result.ok || result.plans.isEmpty()) {
                    txtStatus.text = result.error.ifBlank { "Nenhum plano disponível no momento" }
                    return@runOnUiThread
                }
                txtStatus.text = "Escolha um plano"
                result.plans.forEach { plano ->
                    val valor = String.format(java.util.Locale("pt", "BR"), "R$ %.2f", plano.amount)
                    planos.addView(botao("${plano.name} - ${plano.days} dias - $valor") { gerarPix(plano) })
                }
            }
        }
    }

    private fun gerarPix(plano: PaymentPlan) {
        txtStatus.text = "Gerando PIX..."
        thread(name = "renew-pix") {
            val result = PanelPaymentClient.createPix(applicationContext, plano)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                val pagamento = result.payment
                if (!result.ok || pagamento == null) {
                    txtStatus.text = result.error.ifBlank { "Não foi possível gerar o PIX" }
                    return@runOnUiThread
                }
                pagamentoAtual = pagamento
                txtStatus.text = "Pague o PIX e toque em \"Verificar pagamento\""
                txtPix.text = pagamento.pixCode
                // When no QR can be produced this sets null, leaving the box empty while the code
                // is still shown.
                imgQr.setImageBitmap(qrDoPagamento(pagamento))
                pixArea.visibility = View.VISIBLE
            }
        }
    }

    /** A imagem enviada pelo painel, ou o QR gerado do código copia-e-cola. */
    private fun qrDoPagamento(pagamento: PanelPaymentClient.PixPayment): Bitmap? {
        // Strips a data-URI prefix: "data:image/png;base64,XYZ" becomes "XYZ". A string without
        // the prefix is kept whole.
        val base64 = pagamento.qrBase64.substringAfter("base64,").trim()
        if (base64.isNotBlank()) {
            runCatching {
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                // Bad base64 throws, and undecodable bytes make decodeByteArray return null. Both
                // cases fall through to generating the QR locally.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }.getOrNull()?.let { return it }
        }
        if (pagamento.pixCode.isBlank()) return null
        // Generated at 512 px with white modules on a transparent background. An encoding failure
        // yields null.
        return runCatching { QrCodeHelper.createWhiteTransparentQr(pagamento.pixCode, 512) }.getOrNull()
    }

    private fun copiarPix() {
        val code = pagamentoAtual?.pixCode.orEmpty()
        if (code.isBlank()) return
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("PIX", code))
        Toast.makeText(this, "Código PIX copiado", Toast.LENGTH_SHORT).show()
    }

    private fun verificar() {
        val pagamento = pagamentoAtual ?: return
        txtStatus.text = "Consultando pagamento..."
        thread(name = "renew-status") {
            // Queries only the current charge's id and then looks it up by id in the returned
            // list.
            val result = PanelPaymentClient.fetchPayments(applicationContext, listOf(pagamento.paymentId))
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                val atual = result.payments.firstOrNull { it.paymentId == pagamento.paymentId }
                // Checks run in order: request failure, charge not found, paid, expired, canceled.
                // Any other status is shown as waiting.
                txtStatus.text = when {
                    !result.ok -> result.error.ifBlank { "Não foi possível consultar o pagamento" }
                    atual == null -> "Pagamento ainda não encontrado"
                    atual.isPaid -> {
                        aprovado = true
                        // Approval is recorded only here, from the panel's answer.
                        PaymentFlowGuard.markApproved(this)
                        "Pagamento aprovado" + atual.renewedUntil.takeIf { it.isNotBlank() }?.let { ". Novo vencimento: $it" }.orEmpty()
                    }
                    atual.status == "expired" -> "PIX expirado. Gere um novo"
                    atual.status == "canceled" -> "Pagamento cancelado"
                    else -> "Aguardando pagamento"
                }
            }
        }
    }

    private fun texto(value: String, size: Float): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun botao(label: String, onClick: () -> Unit): Button = Button(this).apply {
        text = label
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    /**
     * For example, 24 dp at a density of 2.0 gives 48 px, truncated toward zero.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
