package rennovel.desktop;

import java.util.Locale;

/** The operating system and processor the program runs on, as far as the libraries care. */
public final class Platform {

    public enum Os { WINDOWS, MACOS, LINUX }

    public final Os os;
    /** "x64" or "arm64". */
    public final String arch;

    Platform(Os os, String arch) {
        this.os = os;
        this.arch = arch;
    }

    /** This machine; Windows, macOS and the rest as Linux, on x64 or arm64. */
    public static Platform detect() throws SetupException {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String cpu = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        Os os = name.startsWith("windows") ? Os.WINDOWS
                : name.contains("mac") || name.contains("darwin") ? Os.MACOS : Os.LINUX;
        String arch;
        if (cpu.equals("amd64") || cpu.equals("x86_64")) {
            arch = "x64";
        } else if (cpu.equals("aarch64") || cpu.equals("arm64")) {
            arch = "arm64";
        } else {
            throw new SetupException("This computer (" + System.getProperty("os.name") + " on " + cpu
                    + ") is not supported: the game needs a 64-bit x64 or arm64 processor.");
        }
        return new Platform(os, arch);
    }

    /** The per-platform folder name, such as linux-x64 or macos-arm64. */
    public String id() {
        return os.name().toLowerCase(Locale.ROOT) + "-" + arch;
    }
}
