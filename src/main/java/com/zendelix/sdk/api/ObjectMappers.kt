/*
 * Holds two process-wide Jackson mappers, each made on first use, both with the Kotlin module and
 * unknown properties ignored. The validating one registers a BeanDeserializerModifier that wraps
 * the deserializer of any Validatable type, so an object whose isValid is false reads as null. It
 * also wraps deserializers of collections of such types, so those nulls are removed. A list of
 * three objects whose second is invalid thus reads as a list of the first and third.
 */
package com.zendelix.sdk.api

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanDescription
import com.fasterxml.jackson.databind.DeserializationConfig
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier
import com.fasterxml.jackson.databind.deser.BuilderBasedDeserializer
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.type.CollectionType
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.zendelix.sdk.objects.Validatable

/**
 * The SDK's shared Jackson mappers. Both ignore unknown properties; the validating one also reads
 * an invalid [Validatable] object as null and leaves such objects out of lists.
 */
object ObjectMappers {

    /**
     * by lazy builds each mapper once, the first time its getter is called, and never when it goes
     * unused.
     */
    private val plain: ObjectMapper by lazy { create(false) }
    private val validating: ObjectMapper by lazy { create(true) }

    @JvmStatic
    fun getSharedMapper(): ObjectMapper = plain

    @JvmStatic
    fun getSharedValidatingMapper(): ObjectMapper = validating

    private fun create(validating: Boolean): ObjectMapper = ObjectMapper()
        .registerKotlinModule()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .apply { if (validating) registerModule(SimpleModule().setDeserializerModifier(ValidatingModifier)) }

    private object ValidatingModifier : BeanDeserializerModifier() {
        override fun modifyDeserializer(
            config: DeserializationConfig, beanDesc: BeanDescription, deserializer: JsonDeserializer<*>
        ): JsonDeserializer<*> {
            // A builder-based deserializer is described by its builder, whose build() gives the object
            val type = if (deserializer is BuilderBasedDeserializer) {
                // For a builder-based type, beanDesc describes the builder, so the type to test is
                // the return type of its public no-argument build method; without such a method
                // nothing is wrapped.
                beanDesc.beanClass.methods.firstOrNull { it.name == "build" && it.parameterCount == 0 }?.returnType
            } else {
                beanDesc.beanClass
            }
            // Types that are not Validatable keep their deserializer unchanged, so the validating
            // mapper reads them just as the plain one does.
            return if (type != null && Validatable::class.java.isAssignableFrom(type)) Validating(deserializer) else deserializer
        }

        /**
         * Tests the element type, so a collection of a Validatable type loses its invalid
         * elements, and any other collection is left as it is.
         */
        override fun modifyCollectionDeserializer(
            config: DeserializationConfig, type: CollectionType, beanDesc: BeanDescription, deserializer: JsonDeserializer<*>
        ): JsonDeserializer<*> =
            if (Validatable::class.java.isAssignableFrom(type.contentType.rawClass)) WithoutNulls(deserializer) else deserializer
    }

    private class Validating(delegate: JsonDeserializer<*>) : DelegatingDeserializer(delegate) {
        /**
         * Jackson calls this when it contextualizes or resolves the delegate, so the wrapper
         * carries over to the new delegate instead of being dropped.
         */
        override fun newDelegatingInstance(newDelegatee: JsonDeserializer<*>): JsonDeserializer<*> = Validating(newDelegatee)

        /**
         * A null from the delegate stays null; otherwise the cast holds because this wrapper is
         * installed only for Validatable types.
         */
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Any? =
            super.deserialize(p, ctxt)?.takeIf { (it as Validatable).isValid }
    }

    private class WithoutNulls(delegate: JsonDeserializer<*>) : DelegatingDeserializer(delegate) {
        override fun newDelegatingInstance(newDelegatee: JsonDeserializer<*>): JsonDeserializer<*> = WithoutNulls(newDelegatee)

        /**
         * Changes the delegate's collection in place, removing JSON nulls as well as the objects
         * Validating turned into null.
         */
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Any? =
            super.deserialize(p, ctxt)?.also { (it as MutableCollection<*>).removeAll { item -> item == null } }
    }
}
