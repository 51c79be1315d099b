/*
 * Replaces the config.xml asset that the app reads, for Robolectric tests on SDK 34 and above that
 * name this shadow. set() reads the source copy of config.xml and rewrites the first occurrence of
 * one attribute into a static string; open() serves that string for config.xml. Every other file,
 * and config.xml when no override is set, is read through the real AssetManager.
 */
package com.brareza.doorehami;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * For tests under @Config(shadows = ConfigAssets.class): assets/config.xml, which GC.get*Config
 * reads, with one global_config attribute changed by set().
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ConfigAssets extends ShadowArscAssetManager14 {
    /**
     * Static, so the override is shared by all instances and stays in place until set(null, null)
     * clears it.
     */
    private static String config;
    @RealObject private AssetManager real;

    /** Serves config.xml with attribute name set to value (null: the file as it is). */
    static void set(String name, String value) throws IOException {
        // Read from the module's source tree, relative to the working directory of the test run.
        String xml = new String(Files.readAllBytes(Paths.get("src/main/assets/config.xml")), StandardCharsets.UTF_8);
        // Only the first name="..." is replaced, for example global_theme="normal" becoming
        // global_theme="advanced"; name is used inside the regex, and value goes into the
        // replacement unquoted.
        config = name == null ? null : xml.replaceFirst(name + "=\"[^\"]*\"", name + "=\"" + value + "\"");
    }

    @Implementation
    protected InputStream open(String name) throws IOException {
        if (config != null && name.equals("config.xml")) {
            return new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8));
        }
        // @Direct calls the real open, skipping this shadow, so it does not recurse into itself.
        return reflector(Real.class, real).open(name);
    }

    @ForType(AssetManager.class)
    interface Real {
        @Direct
        InputStream open(String name) throws IOException;
    }
}
