/*
 * The SDK's entry point and singleton. initialize runs InitializeTask on a background future,
 * which restores or authenticates the configuration and binds the connection service. The result
 * then passes through prepareRealms and initSearchDatabase. finishInitialize publishes INSTANCE
 * and notifies through ThreadMarshaller. A null Variable, or any exception from a stage, travels
 * down the chain and ends in the error listener. A second call with the same developer token, or
 * the same positive subscription ID, skips the work. instance() throws until one initialization
 * has succeeded.
 */
package com.welnemex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.AnyThread;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.JsonObject;
import com.welnemex.bluetooth.ConnectionManager;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.search.ProductManager;
import com.welnemex.search.filter.FilterDatabase;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;

import io.realm.Realm;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Supplier;

@Keep
public class Variable {

    /**
     * Assigned only in finishInitialize, after a successful chain.
     */
    private static Variable INSTANCE;

    /**
     * ManagerConnection assigns this when the bound service returns a
     * ConnectionManager.LocalBinder.
     */
    ConnectionManager connectionManager = null;
    private ProductManager productManager;

    private final Configuration mConfig;

    /**
     * Runs on the thread that calls initialize, because InitializeTask builds the Variable in its
     * constructor. Keys and Realm are therefore set up before any background Realm access.
     */
    private Variable(@NonNull Configuration mConfig) {
        this.mConfig = mConfig;
        VariableUtil.setupKeys(mConfig.getApplicationContext());
        Realm.init(mConfig.getApplicationContext());
    }

    public static void initialize(@NonNull Configuration configuration,
                                  @NonNull OnVariableColorInitializeListener initListener,
                                  @Nullable OnErrorListener<VariableException> errorListener) {
        Configuration config = null;
        Variable instance = INSTANCE;
        if (instance != null) {
            config = instance.getConfiguration();
        }
        // Skips when the stored developer token equals the new one, or when both subscription IDs
        // match and are positive. For example, 7 and 7 skip, while 0 and 0 do not.
        if (config != null && ((config.developerToken != null && config.developerToken.equals(configuration.developerToken)) || config.getSubscriptionID() > 0 && config.getSubscriptionID() == configuration.getSubscriptionID())) {
            Log.d("Variable-SDK", "Skipping Initialization...already init'd");
            ThreadMarshaller.dispatch(() -> notifyInitialized(initListener));
            return;
        }
        // If a stage throws, initialization fails as it does when v is null. initSearchDatabase
        // skips a null v.
        CompletableFuture.supplyAsync(new InitializeTask(configuration))
                .thenApply(v -> Variable.prepareRealms(configuration, v))
                .thenApply(v -> initSearchDatabase(configuration, v))
                .exceptionally(error -> null)
                .thenAccept(v -> finishInitialize(errorListener, initListener, v));
    }

    /**
     * Passes null straight through. The preference cleanup runs before the product Realm check.
     */
    private static Variable prepareRealms(@NonNull Configuration configuration, Variable v) {
        if (v == null) {
            return null;
        }
        v.applyFilterDatabaseNameChangeBugFix();
        // Passes true when no download is required, so the product Realm is opened and checked.
        RealmManager.verifyProductRealm(configuration, !v.productManager.isDownloadRequired());
        return v;
    }

    @NonNull
    public static Variable instance() {
        // Throws NullPointerException before the first successful initialization.
        return Objects.requireNonNull(INSTANCE);
    }

    private static void notifyInitialized(@NonNull OnVariableColorInitializeListener listener) {
        listener.onInitialize(INSTANCE);
    }

    public Configuration getConfiguration() {
        return mConfig;
    }

    @AnyThread
    public @NonNull
    ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    @AnyThread
    @NonNull
    public ProductManager getProductManager() {
        return productManager;
    }

    private static void notifyInitializedWith(@NonNull OnVariableColorInitializeListener listener, Variable v) {
        listener.onInitialize(v);
    }

    /**
     * Reached only when errorListener is non-null, because finishInitialize checks it before
     * dispatching.
     */
    private static void notifyInitFailed(@Nullable OnErrorListener errorListener) {
        errorListener.onError(new VariableException(VariableException.INITIALIZATION_FAILED, "Failed to initialize Variable SDK"));
    }

    private static void finishInitialize(@Nullable OnErrorListener errorListener, @NonNull OnVariableColorInitializeListener listener, Variable v) {
        if (v == null) {
            if (errorListener != null) {
                ThreadMarshaller.dispatch(() -> notifyInitFailed(errorListener));
            }
            return;
        }
        // Set before the dispatch, so the listener can already call instance().
        INSTANCE = v;
        ThreadMarshaller.dispatch(() -> notifyInitializedWith(listener, v));
    }

    private static Variable initSearchDatabase(@NonNull Configuration configuration, Variable v) {
        if (v != null) FilterDatabase.createDatabase(configuration);
        return v;
    }

    /**
     * Runs once per install. The first run writes the marker and removes the
     * "<packageId>last_product_download" key. For example, packageId 42 removes
     * "42last_product_download". Later runs find the marker and do nothing.
     */
    private void applyFilterDatabaseNameChangeBugFix() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mConfig.getApplicationContext());
        if (!prefs.contains("filter_database_bug_fix_applied")) {
            prefs
                    .edit()
                    .putBoolean("filter_database_bug_fix_applied", true)
                    .remove(mConfig.getPackageId()+ "last_product_download")
                    .apply();
        }
    }

@Keep
    public interface OnVariableColorInitializeListener {

        void onInitialize(@NonNull Variable variableColor);
    }

    static final class InitializeTask implements Supplier<Variable> {

        final Variable v;
        private final Configuration config;

        /**
         * Creates the Variable here on the caller's thread, before the future starts.
         */
        private InitializeTask(@NonNull Configuration configuration) {
            config = configuration;
            v = new Variable(config);
        }

        @Override
        public Variable get() {
            // Restoring first means the offline path has stored values. loadFromJson then
            // overwrites them with the server's values.
            boolean isRestored = false;
            try {
                isRestored = config.restoreFromRealm();
                JsonObject object = AuthService.authenticate("YOUR_CAST_KEY",config.developerToken);
                config.loadFromJson(object);
                bindConnectionService();
                return v;
            }
            catch (NetworkException e) {
                // Offline: continue only with a configuration restored from Realm
                if (isRestored) {
                    bindConnectionService();
                    return v;
                } else {
                    return null;
                }
            }
            catch (Exception e2) {
                // Other failures, such as a missing response field or a Realm error, end
                // initialization with null.
                return null;
            }
        }

        /**
         * Runs on the future's thread and blocks it until binding finishes. ProductManager is
         * created before the service is bound.
         */
        private void bindConnectionService() {
            v.productManager = new ProductManager(config);

            CountDownLatch latch = new CountDownLatch(1);

            ManagerConnection conn = new ManagerConnection(this, latch);
            Intent intent = new Intent(config.getApplicationContext(), ConnectionManager.class);
            // Sends deviceApiKey, which restoreFromRealm or loadFromJson has set by this point.
            intent.putExtra("com.welnemex.intent.extras.api_key", config.deviceApiKey);
            config.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);

            // Blocks until the ConnectionManager service has been bound
            try {
                // An interrupt ends the wait early and returns without waiting for the connection
                // manager to be assigned.
                latch.await();
            } catch (InterruptedException ignored) {
            }
        }
    }
}
