/*
 * Records a new gesture pattern. PatternHelper.validateForSetting judges each drawn pattern and
 * onComplete shows its state. Once the helper reports finished, onClear turns the gesture lock on,
 * stores the helper's temporary pattern under the gesture key and shows a confirmation dialog.
 * Confirming finishes the screen, setting RESULT_OK only when no flag extra was passed.
 */
package com.alvevel.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.github.ihsg.patternlocker.OnPatternChangeListener;
import com.github.ihsg.patternlocker.PatternIndicatorView;
import com.github.ihsg.patternlocker.PatternLockerView;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetoothlock.R;
import com.alvevel.menu.data.PatternHelper;
import com.alvevel.tools.FileUtils;
import com.alvevel.viewtools.BaseActivity;
import com.alvevel.viewtools.dialogbar.TextSureDialog;

import java.util.List;

public class GestureDraw extends BaseActivity {
    private PatternLockerView bigView;
    private PatternIndicatorView smallView;
    private PatternHelper patternHelper;
    private Toolbar toolbar;
    private TextView tv_textinfo;
    /**
     * Read from the intent with a default of -1; GestureCheck passes 1 when it opens this screen.
     */
    private int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_setting_draw);
        findInit();
        DataInit();
    }

    private void findInit(){
        toolbar=(Toolbar)findViewById(R.id.title_toolbar);
        smallView=(PatternIndicatorView)findViewById(R.id.gesture_set_pattern_indicator_view);
        bigView=(PatternLockerView)findViewById(R.id.gesture_set_text_pattern_lock_view);
        tv_textinfo=(TextView)findViewById(R.id.gesture_set_text);
        bigView.setHitColor(getResources().getColor(R.color.colorGreen));
        bigView.buildWithDefaultStyle();
        smallView.setHitColor(getResources().getColor(R.color.colorAppDark));
        smallView.buildWithDefaultStyle();
        toolbar.setNavigationIcon(R.mipmap.btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        bigView.setOnPatternChangedListener(new OnPatternChangeListener() {
                    @Override
                    public void onStart(PatternLockerView view) {
                    }

                    @Override
                    public void onChange(PatternLockerView view, List<Integer> hitList) {
                    }

                    @Override
                    public void onComplete(PatternLockerView view, List<Integer> hitList) {
                        // Each completed pattern goes to validateForSetting on the same helper,
                        // and isOk, isFinish and getTmpPwd read the state it leaves.
                        patternHelper.validateForSetting(hitList);
                        boolean isOK=patternHelper.isOk();
                        view.updateStatus(!isOK);
                        smallView.updateState(hitList, !isOK);
                        // Until the helper reports finished, updateMsg shows its message. Once
                        // finished, the hit state is cleared and onClear does the saving.
                        if (patternHelper.isFinish()) {
                            view.clearHitState();

                        } else {
                            updateMsg();
                        }
                    }

                    @Override
                    public void onClear(PatternLockerView view) {
                        if (patternHelper.isFinish()) {
                            // The gesture lock is switched on and the pattern from getTmpPwd is
                            // stored under GESTURE_PWD_KEY, the key GestureCheck compares against.
                            FileUtils.getInstance().setBool(Constant.IS_GESTURE_OPEN,true);
                            FileUtils.getInstance().setInfo(Constant.GESTURE_PWD_KEY, patternHelper.getTmpPwd());
                            final TextSureDialog dialog=new TextSureDialog(GestureDraw.this);
                            dialog.setinit(getResources().getString(R.string.tips),
                                    getResources().getString(R.string.pass_set_success));
                            dialog.setOnPositiveListener(getResources().getString(R.string.confirm)
                                    , new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // RESULT_OK is set only when no flag extra was given; when
                                    // opened from GestureCheck with flag 1, the screen just
                                    // finishes.
                                    if(flag==-1){
                                        setResult(RESULT_OK);
                                    }
                                    finish();
                                    dialog.dismiss();
                                }
                            });
                            // Not cancelable, so leaving the dialog requires the confirm button.
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    }
                });
    }
    private void DataInit(){
        Intent intent=getIntent();
        patternHelper=new PatternHelper(this);
        String title=intent.getStringExtra("title");
        flag=intent.getIntExtra("flag", -1);
        toolbar.setTitle(title);
        tv_textinfo.setText(getResources().getString(R.string.slide_set_pass));
    }

    /**
     * Same coloring rule as in GestureCheck: red while the helper reports not ok.
     */
    private void updateMsg() {
        tv_textinfo.setText(patternHelper.getMessage());
        if (patternHelper.isOk()) {
            tv_textinfo.setTextColor(getResources().getColor(R.color.colorText));
        } else {
            tv_textinfo.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }
    }
}
