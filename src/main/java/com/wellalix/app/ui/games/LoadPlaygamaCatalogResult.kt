/*
 * Suspend block, written as a coroutine class, that runs loadPlaygamaCatalog once and returns its
 * outcome wrapped in a Result. invoke builds a fresh instance through create, storing the scope,
 * and then starts it at once with a successful Unit resume value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.wellalix.app.ui.games

internal class LoadPlaygamaCatalogResult(
    completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.jvm.internal.SuspendLambda(
    2,
    completion,
), Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<Result<List<PlaygamaGame>>>, Any?> {
    private var label = 0
    private var scope: Any? = null

    @Suppress("UNUSED_VARIABLE", "UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // There is only one step, so any resume with a label other than 0 is rejected.
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // An exception passed in as the resume value is rethrown before any loading starts.
        result.getOrThrow()
        // Any failure while loading the catalog is returned as a failed Result
        return runCatching(::loadPlaygamaCatalog)
    }

    override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<Unit> {
        val it = LoadPlaygamaCatalogResult(completion as kotlin.coroutines.Continuation<Any?>)
        it.scope = value
        return it
    }

    override fun invoke(coroutineScope: kotlinx.coroutines.CoroutineScope, completion: kotlin.coroutines.Continuation<Result<List<PlaygamaGame>>>): Any? {
        return (create(coroutineScope, completion) as LoadPlaygamaCatalogResult).invokeSuspend(Result.success(Unit))
    }
}
