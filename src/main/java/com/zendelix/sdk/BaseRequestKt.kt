/*
 * Extension functions that wrap a request in an anonymous TransformRequest or ChainedRequest
 * subclass. They either map its result with a function or start a follow-up request from it. The
 * Optional variants pass a nullable result, and the combine variants pair the first result with
 * the second.
 */
@file:JvmName("BaseRequestKt")

package com.zendelix.sdk

import com.zendelix.sdk.api.ChainedOptionalRequest
import com.zendelix.sdk.api.ChainedRequest
import com.zendelix.sdk.api.TransformOptionalRequest
import com.zendelix.sdk.api.TransformRequest

fun <V, T> BaseRequest<T>.transform(generator: (T) -> V): BaseRequest<V> =
    object : TransformRequest<T, V>(this) {
        override fun to(obj: T) = generator(obj)
    }

fun <V, T> BaseRequest<T>.transformOptional(generator: (T?) -> V): BaseRequest<V> =
    object : TransformOptionalRequest<T, V>(this) {
        override fun to(obj: T?) = generator(obj)
    }

/**
 * The generator runs on the first result and returns the request that supplies the final value.
 */
fun <V, T> BaseRequest<T>.chain(generator: (T) -> BaseRequest<V>): BaseRequest<V> =
    object : ChainedRequest<T, V>(this) {
        override fun with(obj: T) = generator(obj)
    }

fun <V, T> BaseRequest<T>.chainOptional(generator: (T?) -> BaseRequest<V>): BaseRequest<V> =
    object : ChainedOptionalRequest<T, V>(this) {
        override fun with(obj: T?) = generator(obj)
    }

fun <V, T> BaseRequest<T>.chainCombine(generator: (T) -> BaseRequest<V>): BaseRequest<Pair<T, V>> =
    object : ChainedRequest<T, Pair<T, V>>(this) {
        // The second request is transformed so that its result is paired with the first result
        // captured here.
        override fun with(result: T) = generator(result).transform { result to it }
    }

fun <V, T> BaseRequest<T>.chainCombineOptional(generator: (T?) -> BaseRequest<V>): BaseRequest<Pair<T?, V?>> =
    object : ChainedOptionalRequest<T, Pair<T?, V?>>(this) {
        // Either result may be null here, so both elements of the pair are nullable.
        override fun with(result: T?) = generator(result).transformOptional { result to it }
    }
