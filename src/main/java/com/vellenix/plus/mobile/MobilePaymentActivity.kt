package com.vellenix.plus.mobile

import com.vellenix.plus.RenewPaymentActivity

/**
 * Tela de renovação do celular: o mesmo fluxo PIX do painel que a TV usa.
 */
class MobilePaymentActivity : RenewPaymentActivity()
