package rennovel.desktop;

import java.io.File;
import java.util.Map;

/**
 * Where the platform keeps caches and save data. The folder is picked by the platform's rules.
 */
public final class AppDirs {
    private AppDirs() {}

    /** The cache folder: cache, logs, downloaded libraries. */
    public static File cacheDir(Platform.Os os, String app, Map<String, String> env, String home) {
        switch (os) {
            case WINDOWS:
                return new File(pick(env.get("LOCALAPPDATA"),
                        home + File.separator + "AppData" + File.separator + "Local"), app);
            case MACOS:
                return new File(home + "/Library/Caches", app);
            default:
                // Every other Os value follows the XDG rules, with ~/.cache when the variable is
                // unset or relative.
                return new File(pick(env.get("XDG_CACHE_HOME"), home + "/.cache"), app);
        }
    }

    /**
     * Where a GAME saves what must not disappear silently: profiles, settings.
     */
    public static File dataDir(Platform.Os os, String app, Map<String, String> env, String home) {
        switch (os) {
            case WINDOWS:
                return new File(pick(env.get("APPDATA"),
                        home + File.separator + "AppData" + File.separator + "Roaming"), app);
            case MACOS:
                return new File(home + "/Library/Application Support", app);
            default:
                return new File(pick(env.get("XDG_DATA_HOME"), home + "/.local/share"), app);
        }
    }

    /** The cache folder for the real app: from -Drennovel.cache or after the platform. */
    public static File cacheDir(Platform p) {
        String forced = System.getProperty("rennovel.cache");
        // A non-empty -Drennovel.cache is used as the folder itself, with no "rennovel" appended,
        // unlike the platform paths.
        if (forced != null && forced.length() > 0) return new File(forced);
        // Without user.home, every platform path starts from ".", the working directory.
        return cacheDir(p.os, "rennovel", System.getenv(),
                System.getProperty("user.home", "."));
    }

    /**
     * The save-data folder for a GAME, after the platform.
     */
    public static File dataDir(Platform p, String game) {
        return dataDir(p.os, game, System.getenv(), System.getProperty("user.home", "."));
    }

    // an env value counts only when it is an absolute path
    private static String pick(String value, String fallback) {
        // A relative or missing value falls back, so the result never depends on the working
        // directory.
        return value != null && new File(value).isAbsolute() ? value : fallback;
    }
}
