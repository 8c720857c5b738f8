package com.zendelix.sdk

/**
 * This registry holds [MockProvider]s for mock modules, keyed by the module class.
 */
public class ModuleMockRegistry private constructor(builder: Builder) {

    /**
     * Copies the builder's map so later builder changes do not reach this registry. A builder that
     * never registered a provider gives an empty map.
     */
    public val providers: Map<Class<*>, MockProvider<*>> = builder.providers?.toMap() ?: emptyMap()

    /**
     * Returns the registered [MockProvider] for the given [moduleClass] if any.
     */
    public fun <T : BaseModule> getMockProvider(moduleClass: Class<T>): MockProvider<T>? {
        // The cast cannot be checked at runtime. registerProvider only pairs a class with a
        // provider of the same type, so entries added through the builder match.
        @Suppress("UNCHECKED_CAST")
        return providers[moduleClass] as? MockProvider<T>
    }

    /**
     * Returns a mock instance for the given [moduleClass] if any.
     */
    public fun <T : BaseModule> getModuleMock(moduleClass: Class<T>): T? {
        return getMockProvider(moduleClass)?.create()
    }

    /**
     * Returns a new [Builder] for creating a [ModuleMockRegistry].
     */
    public fun newBuilder(): Builder = Builder(this)

    /**
     * Builder for creating a [ModuleMockRegistry].
     */
    public class Builder {

        // Stays null after the no-argument constructor until the first registerProvider call.
        internal var providers: MutableMap<Class<*>, MockProvider<*>>? = null

        /**
         * Creates a new empty builder.
         */
        public constructor()

        /**
         * Creates a builder holding a copy of the providers of [copy], or an empty map if [copy] is null.
         */
        public constructor(copy: ModuleMockRegistry?) {
            providers = copy?.providers?.toMutableMap() ?: mutableMapOf()
        }

        /**
         * Installs [provider] as [MockProvider] for the given [moduleClass], replacing an already installed provider, if any.
         */
        public fun <T : BaseModule> registerProvider(moduleClass: Class<T>, provider: MockProvider<T>): Builder =
            apply {
                // Creates the map on the first registration, holding only this provider.
                providers?.let {
                    it[moduleClass] = provider
                } ?: run {
                    providers = mutableMapOf(Pair(moduleClass, provider))
                }
            }

        /**
         * Removes a provider for the given [moduleClass], if any.
         */
        public fun <T : BaseModule> unregisterProvider(moduleClass: Class<T>): Builder = apply {
            // Does nothing while no map exists yet.
            providers?.remove(moduleClass)
        }

        /**
         * Returns the newly created [ModuleMockRegistry].
         */
        public fun build(): ModuleMockRegistry {
            return ModuleMockRegistry(this)
        }
    }

    public companion object {

        /**
         * Return a new builder for creating a [ModuleMockRegistry].
         */
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
