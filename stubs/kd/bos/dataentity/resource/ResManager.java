// Stand-in for the platform's resource manager: the given text is the only language.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    /** Returns the text; arguments fill {0}..{n} and %s placeholders. With no arguments it is unchanged. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result.contains("%") ? String.format(result, args) : result;
    }
}
