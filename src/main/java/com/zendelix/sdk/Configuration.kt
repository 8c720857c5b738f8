/*
 * Holds the SDK settings as read-only values copied from a Builder. A Configuration is made only
 * through builder() or newBuilder(), whose setters each return the same builder for chaining.
 * build() passes the builder to the private constructor, which copies every field. newBuilder()
 * goes the other way: it seeds a fresh builder with this object's values so that one field can be
 * changed without touching the original.
 */
package com.zendelix.sdk

import com.zendelix.sdk.api.coroutine.RequestDelegate
import java.util.Locale

/**
 * The SDK's settings: project, API key and server, language, headers, and the optional data
 * store, request delegate and data sources. Built with [builder].
 */
public class Configuration private constructor(builder: Builder) {

    /**
     * Both checks run in the constructor. So build() throws IllegalArgumentException with the
     * given message when projectId or apiKey was never set, or was set to null.
     */
    public val projectId: String = requireNotNull(builder.projectId) { "projectId must not be null" }
    public val apiKey: String = requireNotNull(builder.apiKey) { "apiKey must not be null" }
    /**
     * Production unless apiServer() sets another server.
     */
    public val apiServer: ApiServer = builder.apiServer

    /** Value of the Authorization header sent to [apiServer] (e.g. basic credentials), or null. */
    public val credentials: String? = builder.credentials
    /**
     * Defaults to the device locale as read when the Builder was created, not when build() runs.
     */
    public val locale: Locale = builder.locale
    public val userAgent: String? = builder.userAgent
    public val requestDelegate: RequestDelegate? = builder.requestDelegate
    public val dataStore: DataStore? = builder.dataStore
    public val objectCacheDataSource: ObjectCacheDataSource? = builder.objectCacheDataSource

    /** Host ("name[:port]") of the routing and elevation services; null for their own hosts. */
    public val serviceHost: String? = builder.serviceHost

    /** Sources of ids asked before the server (related content, an owner's content). */
    public val contentsDataSource: ContentsModule.DataSource? = builder.contentsDataSource
    public val communityDataSource: CommunityModule.DataSource? = builder.communityDataSource

    /** HTTP timeouts in milliseconds; null keeps the client's own. */
    public val connectTimeout: Long? = builder.connectTimeout
    public val readTimeout: Long? = builder.readTimeout
    public val writeTimeout: Long? = builder.writeTimeout

    /**
     * Values are copied as references, so the new builder shares the same delegate, data store and
     * data-source objects with this configuration.
     */
    public fun newBuilder(): Builder = Builder(this)

    public class Builder {
        internal var projectId: String? = null
        internal var apiKey: String? = null
        internal var apiServer: ApiServer = ApiServer.production()
        internal var credentials: String? = null
        internal var locale: Locale = Locale.getDefault()
        internal var userAgent: String? = null
        internal var requestDelegate: RequestDelegate? = null
        internal var dataStore: DataStore? = null
        internal var objectCacheDataSource: ObjectCacheDataSource? = null
        internal var serviceHost: String? = null
        internal var contentsDataSource: ContentsModule.DataSource? = null
        internal var communityDataSource: CommunityModule.DataSource? = null
        internal var connectTimeout: Long? = null
        internal var readTimeout: Long? = null
        internal var writeTimeout: Long? = null

        public constructor()

        // Internal, so outside code reaches it only through newBuilder().
        internal constructor(configuration: Configuration) {
            projectId = configuration.projectId
            apiKey = configuration.apiKey
            apiServer = configuration.apiServer
            credentials = configuration.credentials
            locale = configuration.locale
            userAgent = configuration.userAgent
            requestDelegate = configuration.requestDelegate
            dataStore = configuration.dataStore
            objectCacheDataSource = configuration.objectCacheDataSource
            serviceHost = configuration.serviceHost
            contentsDataSource = configuration.contentsDataSource
            communityDataSource = configuration.communityDataSource
            connectTimeout = configuration.connectTimeout
            readTimeout = configuration.readTimeout
            writeTimeout = configuration.writeTimeout
        }

        public fun projectId(projectId: String?): Builder = apply { this.projectId = projectId }
        public fun apiKey(apiKey: String?): Builder = apply { this.apiKey = apiKey }

        // Setting the server always sets the credentials too. For example,
        // apiServer(ApiServer.development()) with the default argument clears any credentials set
        // before, so pass them in the same call.
        @JvmOverloads
        public fun apiServer(apiServer: ApiServer, credentials: String? = null): Builder = apply {
            this.apiServer = apiServer
            this.credentials = credentials
        }

        public fun locale(locale: Locale): Builder = apply { this.locale = locale }
        public fun userAgent(userAgent: String?): Builder = apply { this.userAgent = userAgent }
        public fun requestDelegate(requestDelegate: RequestDelegate?): Builder = apply { this.requestDelegate = requestDelegate }
        public fun dataStore(dataStore: DataStore?): Builder = apply { this.dataStore = dataStore }
        public fun objectCacheDataSource(dataSource: ObjectCacheDataSource?): Builder = apply { objectCacheDataSource = dataSource }
        public fun serviceHost(serviceHost: String?): Builder = apply { this.serviceHost = serviceHost }
        public fun contentsDataSource(dataSource: ContentsModule.DataSource?): Builder = apply { contentsDataSource = dataSource }
        public fun communityDataSource(dataSource: CommunityModule.DataSource?): Builder = apply { communityDataSource = dataSource }
        // The builder stores these as given, with no check for zero or negative values.
        public fun connectTimeout(millis: Long?): Builder = apply { connectTimeout = millis }
        public fun readTimeout(millis: Long?): Builder = apply { readTimeout = millis }
        public fun writeTimeout(millis: Long?): Builder = apply { writeTimeout = millis }

        // Each call makes a new Configuration from the builder's current values, and the builder
        // stays usable for further builds.
        public fun build(): Configuration = Configuration(this)
    }

    /**
     * The API host ("name[:port]"), reached as https://<value>/api/v2/...
     */
    public class ApiServer private constructor(public val value: String, private val kind: Int) {

        /**
         * The private kind code, fixed by the factory used, tells which preset a server came from.
         * other() is the only way to set a free host, and it marks that host OTHER.
         */
        public val isProduction: Boolean get() = kind == PRODUCTION
        public val isApproval: Boolean get() = kind == APPROVAL
        public val isDevelopment: Boolean get() = kind == DEVELOPMENT
        public val isOther: Boolean get() = kind == OTHER

        /**
         * Equality needs both host and kind, so other(ApiServer.production().value) is not equal
         * to production() even though both print the same host. hashCode combines the same two
         * fields to stay consistent with equals.
         */
        override fun equals(other: Any?): Boolean = other is ApiServer && other.value == value && other.kind == kind
        override fun hashCode(): Int = value.hashCode() * 31 + kind
        override fun toString(): String = value

        public companion object {
            private const val PRODUCTION = 0
            private const val APPROVAL = 1
            private const val DEVELOPMENT = 2
            private const val OTHER = 3

            @JvmStatic
            public fun production(): ApiServer = ApiServer("api.zendelix.example", PRODUCTION)

            @JvmStatic
            public fun approval(): ApiServer = ApiServer("approval-api.zendelix.example", APPROVAL)

            @JvmStatic
            public fun development(): ApiServer = ApiServer("dev-api.zendelix.example", DEVELOPMENT)

            /**
             * The host is taken as given, without any check of its form.
             */
            @JvmStatic
            public fun other(host: String): ApiServer = ApiServer(host, OTHER)
        }
    }

    public companion object {
        @JvmStatic
        public fun builder(): Builder = Builder()
    }
}
