/*
 * Gives callers in the mobile package the same route builders as the shared FutApiRoutes object,
 * each taking a Context and returning the shared result as is. Most members take only the Context.
 * The campeonato members also take a slug, and request and assetUrl take a URL or value.
 */
package com.vellenix.plus.mobile

import android.content.Context
import okhttp3.Request

/**
 * Every member forwards unchanged to com.vellenix.plus.FutApiRoutes, with no logic here. A new
 * route there needs a matching forwarder here for callers using this object.
 */
object FutApiRoutes {

    fun jogos(ctx: Context): String = com.vellenix.plus.FutApiRoutes.jogos(ctx)

    fun aoVivo(ctx: Context): String = com.vellenix.plus.FutApiRoutes.aoVivo(ctx)

    fun jogosHoje(ctx: Context): String = com.vellenix.plus.FutApiRoutes.jogosHoje(ctx)

    fun jogosAmanha(ctx: Context): String = com.vellenix.plus.FutApiRoutes.jogosAmanha(ctx)

    fun campeonatos(ctx: Context): String = com.vellenix.plus.FutApiRoutes.campeonatos(ctx)

    fun brasileirao(ctx: Context): String = com.vellenix.plus.FutApiRoutes.brasileirao(ctx)

    fun premierLeague(ctx: Context): String = com.vellenix.plus.FutApiRoutes.premierLeague(ctx)

    fun basquete(ctx: Context): String = com.vellenix.plus.FutApiRoutes.basquete(ctx)

    fun nba(ctx: Context): String = com.vellenix.plus.FutApiRoutes.nba(ctx)

    fun basketball(ctx: Context): String = com.vellenix.plus.FutApiRoutes.basketball(ctx)

    fun ufc(ctx: Context): String = com.vellenix.plus.FutApiRoutes.ufc(ctx)

    fun ufcEventos(ctx: Context): String = com.vellenix.plus.FutApiRoutes.ufcEventos(ctx)

    fun formula1(ctx: Context): String = com.vellenix.plus.FutApiRoutes.formula1(ctx)

    fun formula1Proximo(ctx: Context): String = com.vellenix.plus.FutApiRoutes.formula1Proximo(ctx)

    fun f1(ctx: Context): String = com.vellenix.plus.FutApiRoutes.f1(ctx)

    fun f1Proximo(ctx: Context): String = com.vellenix.plus.FutApiRoutes.f1Proximo(ctx)

    /**
     * The slug is passed on unchanged, so any encoding or checking of it happens in the shared
     * object.
     */
    fun campeonato(ctx: Context, slug: String): String = com.vellenix.plus.FutApiRoutes.campeonato(ctx, slug)

    fun campeonatoHoje(ctx: Context, slug: String): String = com.vellenix.plus.FutApiRoutes.campeonatoHoje(ctx, slug)

    fun campeonatoAmanha(ctx: Context, slug: String): String = com.vellenix.plus.FutApiRoutes.campeonatoAmanha(ctx, slug)

    /**
     * Returns the OkHttp Request that the shared object builds for the given URL.
     */
    fun request(ctx: Context, url: String): Request = com.vellenix.plus.FutApiRoutes.request(ctx, url)

    /**
     * The only member that changes its input: a null value becomes an empty string before it is
     * forwarded.
     */
    fun assetUrl(ctx: Context, value: String?): String = com.vellenix.plus.FutApiRoutes.assetUrl(ctx, value.orEmpty())
}
