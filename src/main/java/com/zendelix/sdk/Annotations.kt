package com.zendelix.sdk

/** Marks SDK API that may still change. */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
public annotation class OAXAlpha

/** Marks SDK API meant for the SDK's own use. */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
public annotation class OAntennaSdkInternalUseOnly

/** Marks SDK API meant for tests. */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
public annotation class OAntennaSdkTestUseOnly
