// Stand-in for the ffmpeg library's FFmpeg class: hands each command on to Debian's /usr/bin/ffmpeg.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Returns the shared instance. */
    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * The "load binary" step: checks that /usr/bin/ffmpeg exists and is executable and reports
     * at once through the handler: onStart(), onSuccess() or onFailure(), onFinish().
     */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        if (new File(FFMPEG).canExecute()) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    /**
     * Runs /usr/bin/ffmpeg -y with cmd in a background thread, stdin from /dev/null and stderr
     * merged into stdout. Reports on the main thread: onStart(), onProgress(line) for each output
     * line, onSuccess(output) on exit 0 or onFailure(output) otherwise, then onFinish().
     */
    public void execute(String[] cmd, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        // The stub throws here only for an empty command, whereas the library throws
        // IllegalArgumentException for that; it does not check whether a command is already
        // running, so two commands can run at once, unlike the library, which throws
        // FFmpegCommandAlreadyRunningException in that case.
        if (cmd == null || cmd.length == 0) {
            throw new FFmpegCommandAlreadyRunningException("empty ffmpeg command");
        }
        final List<String> args = new ArrayList<>();
        args.add(FFMPEG);
        // The stub adds -y itself, so existing output files are overwritten without asking; the
        // library passes the command unchanged.
        args.add("-y");
        args.addAll(Arrays.asList(cmd));
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onStart();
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
                                handler.onProgress(l);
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
                            handler.onSuccess(out);
                        } else {
                            handler.onFailure(out);
                        }
                        handler.onFinish();
                    }
                });
            }
        }).start();
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }
}
