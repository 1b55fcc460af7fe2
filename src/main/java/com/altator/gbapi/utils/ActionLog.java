/*
 * Appends text messages to a per-day file inside logDir. Each writeLog call creates the directory
 * and that day's file if they are missing, then opens an appending writer, writes the message and
 * closes it. logQueue holds pending messages that WriteThread passes to writeLog, and logDir and
 * logFileName are static, so every caller shares them.
 */
package com.altator.gbapi.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ActionLog {
    public static String logDir = "";
    public static String logFileName = "";
    public static final ConcurrentLinkedQueue<String> logQueue = new ConcurrentLinkedQueue<String>();

    public static void writeLog(String msg) {
        FileWriter localFileWriter;
        File localLogDir = new File(logDir);
        boolean mk;
        if (!localLogDir.exists()) {
            mk = localLogDir.mkdirs();
            System.out.println("创建蓝岭日志文件夹：" + mk);
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        // Recomputed on each call from the current date, so writes move to a new file when the day
        // changes.
        logFileName = "/" + simpleDateFormat.format(new Date(System.currentTimeMillis())) + ".txt";
        File logFile = new File(logDir + logFileName);
        mk = false;
        if (!logFile.exists() && logFile.length() < 3) {
            try {
                mk = logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println("创建蓝岭日志文件：" + mk);
        }
        try {
            // Opening the writer with append set to true keeps earlier entries. The writer is
            // reopened and closed on every call, also when writing fails, which flushes each
            // message straight away.
            localFileWriter = new FileWriter(logFile, true);
            try (BufferedWriter bw = new BufferedWriter(localFileWriter)) {
                // The message is written as given with no line break added, so callers supply
                // their own separators.
                bw.write(msg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
