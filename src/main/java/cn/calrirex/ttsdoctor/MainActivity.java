/*
 * Makes one full-width button labelled 检查更新 the whole screen. A click runs SelfUpdate's manual
 * check, and every onCreate, recreation included, also starts the silent check once the content is
 * set.
 */
package cn.calrirex.ttsdoctor;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;

/** 启动页：进入时静默检查更新，「检查更新」按钮手动检查。 */
public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button btnCheck = new Button(this);
        btnCheck.setText("检查更新");
        btnCheck.setOnClickListener(v -> SelfUpdate.checkManually(this));
        setContentView(btnCheck, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        SelfUpdate.checkSilently(this);
    }
}
