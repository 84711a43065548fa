// Stand-in for Iris's net.irisshaders.iris.api.v0.IrisApi (plain, working).
package net.irisshaders.iris.api.v0;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Iris's API: a shader pack is in use when {@code config/iris.properties} enables shaders and names a pack; then the
 * host renders a shadow pass before each world pass ({@link #renderShadowPass}).
 */
public final class IrisApi {
    private static IrisApi instance;
    private final boolean shaderPackInUse;
    private boolean renderingShadowPass;

    private IrisApi(boolean shaderPackInUse) {
        this.shaderPackInUse = shaderPackInUse;
    }

    public static synchronized IrisApi getInstance() {
        if (instance == null) {
            Properties settings = new Properties();
            try (Reader in = Files.newBufferedReader(FMLPaths.CONFIGDIR.get().resolve("iris.properties"))) {
                settings.load(in);
            } catch (IOException absent) {
                // No settings: shaders are off.
            }
            instance = new IrisApi(Boolean.parseBoolean(settings.getProperty("enableShaders"))
                    && !settings.getProperty("shaderPack", "").isBlank());
        }
        return instance;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    public boolean isRenderingShadowPass() {
        return renderingShadowPass;
    }

    /** Host: runs the level pass as the shadow pass. */
    public void renderShadowPass(Runnable levelPass) {
        renderingShadowPass = true;
        try {
            levelPass.run();
        } finally {
            renderingShadowPass = false;
        }
    }
}
