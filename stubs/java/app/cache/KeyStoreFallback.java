// Stand-in for app.cache.KeyStoreFallback (the app.cache library, not served): the fallback
// EncryptedPreferences is initialized with where no key store is available; it holds no state.
package app.cache;

public class KeyStoreFallback {
}
