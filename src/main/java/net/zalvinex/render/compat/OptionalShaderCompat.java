/*
 * Wraps the iris mod's shader API behind reflection and exposes two boolean queries. initialize()
 * resolves the API once, and the shared failed flag set by fail() makes every later call skip it.
 * After a failure, shaderPackActive reports false and shadowPass reports true. Without the mod,
 * both queries report false.
 */
package net.zalvinex.render.compat;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/** Reflective access to Iris' shader API that disables itself after any failure. */
public final class OptionalShaderCompat {
    private static boolean initialized;
    private static boolean failed;
    private static Object irisApi;
    private static Method shaderPackInUse;
    private static Method renderingShadowPass;

    private OptionalShaderCompat() {
    }

    /** Whether Iris reports a shader pack in use; false when Iris is missing or its API failed. */
    public static boolean shaderPackActive() {
        if (!initialize()) {
            return false;
        }
        try {
            return shaderPackInUse != null && (Boolean) shaderPackInUse.invoke(irisApi);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            fail(error);
            return false;
        }
    }

    /**
     * Whether Iris is rendering its shadow pass. Reports true when the API lookup or call failed.
     */
    public static boolean shadowPass() {
        if (!initialize()) {
            // On failure this returns true, the opposite of what shaderPackActive returns.
            return true;
        }
        try {
            return renderingShadowPass != null && (Boolean) renderingShadowPass.invoke(irisApi);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            fail(error);
            return true;
        }
    }

    private static boolean initialize() {
        if (failed) {
            return false;
        }
        if (initialized) {
            return true;
        }
        try {
            // Set first, so neither a missing mod nor a thrown lookup is ever retried.
            initialized = true;
            if (!ModList.get().isLoaded("iris")) {
                // When the mod is absent this counts as success with null handles, so both queries
                // return false.
                return true;
            }
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi", true,
                    OptionalShaderCompat.class.getClassLoader());
            irisApi = api.getMethod("getInstance").invoke(null);
            shaderPackInUse = api.getMethod("isShaderPackInUse");
            renderingShadowPass = api.getMethod("isRenderingShadowPass");
            // The return types are checked so that the Boolean casts in the two queries cannot
            // fail on a changed API.
            if (irisApi == null || shaderPackInUse.getReturnType() != boolean.class
                    || renderingShadowPass.getReturnType() != boolean.class) {
                throw new IllegalStateException("Unexpected Iris shader API");
            }
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            fail(error);
            return false;
        }
    }

    private static void fail(Throwable error) {
        // Only the first failure is logged; later calls just clear the fields again.
        if (!failed) {
            LogUtils.getLogger().warn("Killstreaks: Iris shader API unavailable; thermal entity replacement disabled "
                    + "to protect shadow rendering", error);
        }
        failed = true;
        irisApi = null;
        shaderPackInUse = null;
        renderingShadowPass = null;
    }
}
