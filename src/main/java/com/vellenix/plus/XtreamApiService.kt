package com.vellenix.plus

/** Interface Retrofit do player_api (NetworkManager.getXtreamApi). */
interface XtreamApiService
