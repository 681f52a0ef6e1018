// Stand-in for the ffmpeg library's FFmpeg class: hands each command on to Debian's /usr/bin/ffmpeg.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class e {
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static e instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Returns the shared instance. */
    public static e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    /**
     * The "load binary" step: checks that /usr/bin/ffmpeg exists and is executable and reports
     * at once through the handler: a() start, c() success or d() failure, b() finish.
     */
    public void a(k handler) throws com.github.hiteshsondhi88.libffmpeg.a.b {
        handler.a();
        if (new File(FFMPEG).canExecute()) {
            handler.c();
        } else {
            handler.d();
        }
        handler.b();
    }

    /**
     * Runs /usr/bin/ffmpeg -y with cmd in a background thread, stdin from /dev/null and stderr
     * merged into stdout. Reports on the main thread: a() start, b(line) for each output line,
     * a(output) on exit 0 or c(output) otherwise, then b() finish.
     */
    public void a(String[] cmd, final d handler) throws com.github.hiteshsondhi88.libffmpeg.a.a {
        if (cmd == null || cmd.length == 0) {
            throw new com.github.hiteshsondhi88.libffmpeg.a.a("empty ffmpeg command");
        }
        final List<String> args = new ArrayList<>();
        args.add(FFMPEG);
        args.add("-y");
        args.addAll(Arrays.asList(cmd));
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.a();
                    }
                });
                StringBuilder output = new StringBuilder();
                int exitCode;
                try {
                    Process process = new ProcessBuilder(args)
                            .redirectErrorStream(true)
                            .redirectInput(new File("/dev/null"))
                            .start();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String l = line;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                handler.b(l);
                            }
                        });
                    }
                    reader.close();
                    exitCode = process.waitFor();
                } catch (IOException | InterruptedException ex) {
                    output.append(ex.toString()).append('\n');
                    exitCode = -1;
                }
                final String out = output.toString();
                final boolean success = exitCode == 0;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            handler.a(out);
                        } else {
                            handler.c(out);
                        }
                        handler.b();
                    }
                });
            }
        }).start();
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
