package rennovel.desktop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The LWJGL jars the host imports, with their natives, and the places to fetch them from. */
public final class Libraries {

    static final String VERSION = "3.3.6";
    static final String[] MODULES = {"lwjgl", "lwjgl-glfw", "lwjgl-opengl", "lwjgl-openal", "lwjgl-stb"};

    /** One jar in the Maven repository layout. */
    public static final class Artifact {
        final String module;
        final String classifier; // null for the classes jar

        Artifact(String module, String classifier) {
            this.module = module;
            this.classifier = classifier;
        }

        public String fileName() {
            return module + "-" + VERSION + (classifier != null ? "-" + classifier : "") + ".jar";
        }

        public boolean isNatives() {
            return classifier != null;
        }

        public String url(String base) {
            return base + (base.endsWith("/") ? "" : "/") + "org/lwjgl/" + module + "/" + VERSION + "/" + fileName();
        }

        @Override public String toString() {
            return fileName();
        }
    }

    private Libraries() {
    }

    /** Each module's jar followed by its natives jar for the platform. */
    public static List<Artifact> forPlatform(Platform platform) {
        // natives-linux for linux-x64, natives-macos-arm64 for macos-arm64
        String classifier = "natives-" + platform.id().replace("-x64", "");
        List<Artifact> list = new ArrayList<Artifact>();
        for (String module : MODULES) {
            list.add(new Artifact(module, null));
            list.add(new Artifact(module, classifier));
        }
        return list;
    }

    /** The bases of -Drennovel.mirrors (comma-separated), then the local Maven repository. */
    public static List<String> mirrors() {
        List<String> bases = new ArrayList<String>();
        for (String base : System.getProperty("rennovel.mirrors", "").split(",")) {
            if (base.trim().length() > 0) {
                bases.add(base.trim());
            }
        }
        bases.add(new File(System.getProperty("user.home", "."), ".m2/repository").toURI().toString());
        return bases;
    }
}
