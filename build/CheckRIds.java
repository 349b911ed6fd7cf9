// Build check: fails when the ids aapt generated differ from the checked-in R.java's.
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckRIds {
    private static final Pattern CLASS = Pattern.compile("class (\\w+)");
    private static final Pattern FIELD = Pattern.compile("int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");

    static Map<String, Long> ids(String file) throws Exception {
        Map<String, Long> out = new TreeMap<>();
        String type = "";
        for (String line : Files.readAllLines(Path.of(file))) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = FIELD.matcher(line);
            if (f.find()) out.put(type + "." + f.group(1), Long.decode(f.group(2)));
        }
        return out;
    }

    public static void main(String[] args) throws Exception {
        Map<String, Long> kept = ids(args[0]), generated = ids(args[1]);
        if (!kept.equals(generated)) {
            System.err.println("R.java ids differ from aapt's:\n  R.java: " + kept + "\n  aapt:   " + generated);
            System.exit(1);
        }
    }
}
