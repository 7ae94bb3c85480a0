/*
 * Runs one background job picked by taskId. Ids 0 and 1 request a policy from ServerAddress.base()
 * and read at most 65536 bytes of it. They pass those bytes to CsnoSignedControl.parsePolicy along
 * with a fresh nonce, the app version code and the request's elapsed-realtime time. Id 0 then
 * applies runtime controls to SignedRuntime and the engine, while id 1 caches the raw bytes in the
 * files directory. Ids 2 and 3 call ReportBridge.uploadPending, and id 3 also resumes an
 * unfinished self-test upload by claiming SelfTestHelper.state under the SelfTestHelper.class
 * lock. Any other id runs a full self test.
 */
package com.zennoro.csgo;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

/** 后台任务。
 * taskId: 0=拉取签名运行规则;1=拉取签名 GPU 规则并缓存;2=补传待上传报告;3=补传报告并续传自检文件;其他=执行自检。 */
public final class ControlSyncTask implements Runnable {
    public final Context appContext;
    public final int taskId;

    public ControlSyncTask(Context appContext, int taskId) {
        this.appContext = appContext;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 0: {
            Context ctx = appContext;
            java.net.HttpURLConnection conn = null;
            try {
                // The nonce and build go into both the query string and parsePolicy, and minted is
                // taken just before the request, so parsing receives the values of this very
                // request.
                String nonce = CsnoSignedControl.randomHex();
                long build = GpuDriverManager.getAppVersionCode(ctx);
                long minted = android.os.SystemClock.elapsedRealtime();
                conn = (java.net.HttpURLConnection) new java.net.URL(ServerAddress.base() + "/api" + "/v1/runtime_rules?b=" + build + "&nonce=" + nonce).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                if (conn.getResponseCode() != 200) return;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (java.io.InputStream source = conn.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = source.read(buffer)) > 0) {
                        // Checked before writing, so the buffer never passes 65536 bytes; a larger
                        // body throws into the catch below before anything is applied.
                        if (out.size() + read > 65536) throw new SecurityException("Oversized runtime rule");
                        out.write(buffer, 0, read);
                    }
                }
                JSONObject policy = CsnoSignedControl.parsePolicy(out.toByteArray(), nonce, build, minted, "runtime_rules");
                DialogStore.loadDialogs(policy.getJSONObject("dialogs"));
                long revision = policy.getLong("revision");
                int maxFps = policy.optInt("max_fps", 0);
                // A max_fps of 0, which is also the default when absent, sends no engine command.
                // Any other value must lie in 30..240, so 25 or 300 rejects the policy while 60
                // passes.
                if (revision < 0 || revision > Integer.MAX_VALUE
                    || (maxFps != 0 && (maxFps < 30 || maxFps > 240)))
                    throw new SecurityException("Invalid runtime controls");
                // Only these four fields are kept, with both flags defaulting to true, so extra
                // policy fields neither count as a change nor get stored.
                JSONObject normalized = new JSONObject()
                    .put("revision", revision)
                    .put("max_fps", maxFps)
                    .put("feedback_enabled", policy.optBoolean("feedback_enabled", true))
                    .put("selftest_enabled", policy.optBoolean("selftest_enabled", true));
                // Nothing is applied when the serialized controls equal the stored ones, so
                // refetching an identical policy does not send fps_max again.
                if (!normalized.toString().equals(SignedRuntime.statusJson.toString())) {
                    SignedRuntime.selfTestEnabled = normalized.getBoolean("selftest_enabled");
                    SignedRuntime.feedbackEnabled = normalized.getBoolean("feedback_enabled");
                    SignedRuntime.statusJson = normalized;
                    if (maxFps != 0) ReportBridge.sendEngineCommand("fps_max " + maxFps, ctx);
                    android.util.Log.i("CsnoRuntime", "CSNO_SIGNED_RUNTIME revision=" + revision
                        + " max_fps=" + maxFps);
                }
            } catch (Throwable e) {
                // Any failure, from the connection through parsing to the range checks, is only
                // logged, and SignedRuntime keeps its previous values.
                android.util.Log.w("CsnoRuntime", "Runtime policy rejected/unavailable", e);
            } finally {
                if (conn != null) conn.disconnect();
            }
            }
            return;
            case 1: {
            Context ctx = appContext;
            java.net.HttpURLConnection conn = null;
            try {
                String nonce = CsnoSignedControl.randomHex();
                long build = GpuDriverManager.getAppVersionCode(ctx);
                long minted = android.os.SystemClock.elapsedRealtime();
                java.net.URL url = new java.net.URL(ServerAddress.base() + "/api" + "/v1/gpu_rules?b=" + build + "&nonce=" + nonce);
                conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                if (conn.getResponseCode() == 200) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (java.io.InputStream in = conn.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            if (out.size() + n > 65536) throw new SecurityException("Oversized GPU policy");
                            out.write(buffer, 0, n);
                        }
                    }
                    // The parsed result is unused here; the raw bytes are cached only if
                    // parsePolicy returns without throwing.
                    CsnoSignedControl.parsePolicy(out.toByteArray(), nonce, build, minted, "gpu_rules");
                    // The bytes go to a .tmp sibling and are then renamed, so a partial write
                    // stays in the temp file; a failed rename is only logged.
                    java.io.File temp = new java.io.File(ctx.getFilesDir(), "gpu_rules_signed.dat.tmp");
                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(temp)) {
                        fos.write(out.toByteArray());
                    }
                    File target = new File(ctx.getFilesDir(), "gpu_rules_signed.dat");
                    if (!temp.renameTo(target)) android.util.Log.w("GpuDriver", "gpu rules: rename failed");
                }
            } catch (Throwable e) {
                android.util.Log.i("GpuDriver", "gpu rules: " + e);
            } finally {
                if (conn != null) conn.disconnect();
            }
            }
            return;
            case 2:
            // This branch has no catch, so an exception from uploadPending leaves run() uncaught.
            ReportBridge.uploadPending(appContext.getApplicationContext());
            return;
            case 3: {
            final Context ctx = appContext;
            ReportBridge.uploadPending(ctx);
            try {
                Context appContext = ctx.getApplicationContext();
                android.content.SharedPreferences prefs =
                        appContext.getSharedPreferences("csno_selftest", Context.MODE_PRIVATE);
                String run = prefs.getString("run", null);
                // Resumes only for a stored run that has finished, when no self test is running or
                // uploading and fewer files were uploaded than the total, e.g. 3 of 5. With no
                // counts stored both are 0, and nothing is sent.
                if (run != null && prefs.getBoolean("finished", false)
                        && !"running".equals(SelfTestHelper.state) && !"uploading".equals(SelfTestHelper.state)
                        && prefs.getInt("files_uploaded", 0) < prefs.getInt("files_total", 0)) {
                    File dir = new File(new File(appContext.getFilesDir(), "selftest"), run);
                    if (dir.isDirectory()) {
                        Log.i("CsnoSelfTest", "self test " + run + ": sending the files that did not get up");
                        // Claimed under startSelfTest's lock, so a new run waits until this upload is done.
                        String before;
                        synchronized (SelfTestHelper.class) {
                            // The checks above ran without the lock, so state is checked again
                            // here; if a run started in the meantime, run() returns without
                            // uploading.
                            if ("running".equals(SelfTestHelper.state) || "uploading".equals(SelfTestHelper.state)) return;
                            before = SelfTestHelper.state;
                            SelfTestHelper.state = "uploading";
                        }
                        try {
                            SelfTestHelper.uploadPending(appContext, dir, run);
                        } finally {
                            // Restores the state seen before the claim even when uploadPending
                            // throws, so the helper does not stay in "uploading".
                            SelfTestHelper.state = before;
                        }
                    }
                }
            } catch (Throwable e) {
                Log.w("CsnoSelfTest", "resumeUpload: " + e);
            }
            }
            return;
            default: {
            final Context ctx = appContext;
            try {
                // On any failure, step gets an error text built from the exception message and
                // state becomes "failed".
                new SelfTestRun(SelfTestHelper.runId, ctx).runSelfTest();
            } catch (Throwable e) {
                Log.e("CsnoSelfTest", "self test failed", e);
                SelfTestHelper.step = "出错：" + e.getMessage();
                SelfTestHelper.state = "failed";
            }
            }
        }
    }
}
