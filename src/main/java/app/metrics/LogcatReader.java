/*
 * Collects logcat output written since ZenraVex.creationTime and uploads it through
 * EventSender.sendLogcatDump. Lines that match the pattern are filtered by level using
 * EventSender.logLevel and rebuilt from their parts. Repeats of the last kept message with a new
 * date are counted, not kept. Each kept line is escaped into a JSON array of strings. run blocks
 * until logcat output ends and the upload returns.
 */
package app.metrics;

import android.util.Log;

import com.zenravex.core.ZenraVex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LogcatReader implements Runnable {

    @Override
    public final void run() {
        try {
            // logcat -t given a date prints lines from that time onward, so the format must match
            // logcat's date-time form.
            final String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(ZenraVex.creationTime.getTime());

            Process prc = Runtime.getRuntime().exec(new String[]{"logcat", "-t", date});
            // The reader closes the process's output, and the process is ended, on every path.
            try (BufferedReader bfr = new BufferedReader(new InputStreamReader(prc.getInputStream()))) {

                String line;

                StringBuilder sb = new StringBuilder("\"data\": [");
                boolean sentFirst = false;
                String lastMessage = "", lastDate = "";
                int skippedLines = 0;

                while ((line = bfr.readLine()) != null) {
                    // Regex to extract relevant data from lines
                    Pattern logLinePattern = Pattern.compile("^([\\d-]+\\s+[\\d:.]+)\\s+\\d+\\s+\\d+\\s+([A-Z])\\s+(.*?)\\s*:\\s*(.*)");

                    Matcher logLineMatcher = logLinePattern.matcher(line);

                    // Lines that don't match skip all filtering and are sent as they are.
                    if (logLineMatcher.find()) {
                        String logDate = logLineMatcher.group(1), level = logLineMatcher.group(2), tag = logLineMatcher.group(3), message = logLineMatcher.group(4);

                        // Skip W, D and V lines
                        if (level == null || level.equals("W") || level.equals("D") || level.equals("V"))
                            continue;

                        // Skip I lines unless the log level is 0
                        if (EventSender.logLevel != 0 && level.equals("I"))
                            continue;

                        // Skip E lines unless the log level is 0 or 1
                        if (EventSender.logLevel != 0 && EventSender.logLevel != 1 && level.equals("E"))
                            continue;

                        // If we don't have a message or a date part, skip the line
                        if (message == null || logDate == null)
                            continue;

                        // Skip duplicate messages (ignoring date part)
                        if (message.equals(lastMessage)) {
                            // A repeat of the previous message is dropped only when its date differs.
                            // A repeat with the same date is kept and becomes the new reference.
                            if (!logDate.equals(lastDate)) {
                                skippedLines++;
                                continue;
                            }
                        }

                        // Construct formatted line from parts
                        line = logDate + " " + level + " " + tag + ": " + message;

                        // Assign date/message to check against next one
                        lastMessage = message;
                        lastDate = logDate;
                    }

                    // Encode the line so it doesn't break JSON
                    line = line.replace("\\", "\\\\").replace("\"", "\\\"");

                    // Each element after the first gets a leading comma, keeping the array
                    // well-formed.
                    if (sentFirst)
                        sb.append(",");
                    else
                        sentFirst = true;

                    if (skippedLines > 0) {
                        // The skip count becomes its own array element just before the next kept line.
                        sb.append("\"Skipped " + skippedLines + " identical lines!\"" + ",");
                        skippedLines = 0;
                    }

                    sb.append("\"" + line + "\"");
                }

                // Finish the JSON array
                sb.append("]");

                EventSender.sendLogcatDump(sb);
            } finally {
                prc.destroy();
            }
        } catch (Exception e) {
            // Any failure, from starting logcat to the upload, is only logged with its message,
            // and nothing is sent.
            Log.e("ZenraVex.Core", "Could not get LogCat dump, sad times. Message = " + e.getMessage());
        }
    }
}
