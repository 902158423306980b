/*
 * Shows an upgrade prompt as a dialog whose whole layout is built in code, filled from the
 * launching Intent's "version", "remoteCode" and "notes" extras and from the installed package's
 * own version. The activity only hosts the dialog: any dismissal, whether from a button or a
 * cancel, finishes it. Choosing update dismisses the dialog and then passes this activity to
 * SelfUpdate.download. remoteVersion is a static field, so the value read last stays set after the
 * activity ends.
 */
package cn.calrirex.ttsdoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

/**
 * 用 AlertDialog 显示升级提示，立即/稍后 两个按钮。
 * 点「立即更新」→ 关闭对话框并调 SelfUpdate.download()；
 * 「稍后」→ 直接关闭。对话框关闭时结束本页。
 */
public class UpgradeDialogActivity extends Activity {

    /** Intent 传入的远端版本号。 */
    private int remoteCode = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        remoteVersion = getIntent().getStringExtra("version");
        remoteCode = getIntent().getIntExtra("remoteCode", 0);
        String notes = getIntent().getStringExtra("notes");

        // 当前版本名（展示给用户做对比）
        String myVer = "?";
        try {
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Produces text such as "1.2（v5）"; if the package lookup throws, the "?" placeholder
            // stays.
            myVer = pi.versionName + "（v" + pi.versionCode + "）";
        } catch (Exception ignore) {}

        // 自定义对话框内容：标题 + 版本 + 更新内容 + 两个按钮
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = dp(26);
        root.setPadding(pad, dp(22), pad, dp(8));

        TextView tvTitle = new TextView(this);
        tvTitle.setText("发现新版本");
        tvTitle.setTextSize(19);
        tvTitle.setTextColor(0xFF0F9D58);
        tvTitle.setGravity(android.view.Gravity.CENTER);
        root.addView(tvTitle);

        TextView tvVer = new TextView(this);
        tvVer.setText("v" + remoteVersion + "   （当前 " + myVer + "）");
        tvVer.setTextSize(15);
        tvVer.setTextColor(0xFF444444);
        tvVer.setGravity(android.view.Gravity.CENTER);
        tvVer.setPadding(0, dp(10), 0, dp(4));
        root.addView(tvVer);

        TextView tvNotes = new TextView(this);
        // A null or empty notes extra falls back to a generic line, and setMaxLines(6) caps long
        // release notes.
        tvNotes.setText(notes != null && !notes.isEmpty() ? notes : "本次为功能更新");
        tvNotes.setTextSize(13);
        tvNotes.setTextColor(0xFF666666);
        tvNotes.setPadding(0, dp(8), 0, dp(4));
        tvNotes.setMaxLines(6);
        root.addView(tvNotes);

        // 按钮行：稍后 / 立即更新（放在消息下方）
        android.widget.LinearLayout btnRow = new android.widget.LinearLayout(this);
        btnRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        btnRow.setPadding(0, dp(18), 0, dp(6));
        Button btnLater = mkBtn("稍后再说", 0xFFE0E0E0, 0xFF333333);
        Button btnUp = mkBtn("立即更新", 0xFF0F9D58, 0xFFFFFFFF);
        // Width 0 with weight 1 splits the row evenly; one params object is shared, so both
        // buttons get equal halves and 8dp side margins.
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
            0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMargins(dp(8), 0, dp(8), 0);
        btnRow.addView(btnLater, lp);
        btnRow.addView(btnUp, lp);
        root.addView(btnRow);

        // 用自定义视图（root）构建对话框，而非 setMessage()。
        final AlertDialog dlg = new AlertDialog.Builder(this)
            .setView(root)
            .setCancelable(true)
            .create();

        btnLater.setOnClickListener(v -> dlg.dismiss());
        btnUp.setOnClickListener(v -> {
            // Dismissing also fires the listener set below, which finishes this activity.
            dlg.dismiss();
            SelfUpdate.download(UpgradeDialogActivity.this);
        });

        // Since the dialog is cancelable, back or outside-touch cancels pass through here too, so
        // no blank activity is left behind.
        dlg.setOnDismissListener(dd -> finish());
        // 透明窗口背景
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dlg.show();
    }

    static String remoteVersion = "";

    /**
     * A solid background colour replaces the default button drawable; the caller supplies the
     * layout params.
     */
    private Button mkBtn(String txt, int bg, int fg) {
        Button b = new Button(this);
        b.setText(txt);
        b.setTextSize(15);
        b.setTextColor(fg);
        b.setBackgroundColor(bg);
        b.setPadding(dp(10), dp(12), dp(10), dp(12));
        return b;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 26dp at density 2.75
        // gives 71.5 + 0.5 = 72.
        return (int)(v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
