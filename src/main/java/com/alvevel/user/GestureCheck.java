/*
 * Asks the user to redraw their saved gesture pattern. Depending on the flag extra, it then opens
 * GestureDraw to set a new pattern, just finishes, or turns the gesture lock off. Each completed
 * pattern is checked by PatternHelper against the key stored in FileUtils. onComplete shows the
 * result, and onClear acts once the helper reports it is finished. When the helper marks the
 * password wrong, the stored login password for the current mode is erased and the matching login
 * screen is opened.
 */
package com.alvevel.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.github.ihsg.patternlocker.OnPatternChangeListener;
import com.github.ihsg.patternlocker.PatternIndicatorView;
import com.github.ihsg.patternlocker.PatternLockerView;
import com.alvevel.bluetooth.common.Constant;
import com.alvevel.bluetoothlock.EmailLoginActivity;
import com.alvevel.bluetoothlock.LoginActivity;
import com.alvevel.bluetoothlock.MyApplication;
import com.alvevel.bluetoothlock.R;
import com.alvevel.menu.data.PatternHelper;
import com.alvevel.tools.ActivityUtil;
import com.alvevel.tools.FileUtils;
import com.alvevel.tools.ToastUtils;
import com.alvevel.viewtools.BaseActivity;

import java.util.List;

public class GestureCheck extends BaseActivity {
    private PatternLockerView bigView;
    private PatternIndicatorView smallView;
    /**
     * Created in DataInit. It holds the attempt state that onComplete and onClear read, so it must
     * exist before the first pattern is drawn.
     */
    private PatternHelper patternHelper;
    private String title;
    private Toolbar toolbar;
    private TextView tv_textinfo;
    private TextView tv_forget;
    //1重新设置手势，2解锁，其他值取消手势密码
    private int flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_checking_draw);
        findInit();
        DataInit();
    }

    private void findInit(){
        toolbar=(Toolbar)findViewById(R.id.title_toolbar);
        smallView=(PatternIndicatorView)findViewById(R.id.gesture_check_pattern_indicator_view);
        bigView=(PatternLockerView)findViewById(R.id.gesture_check_text_pattern_lock_view);
        tv_textinfo=(TextView)findViewById(R.id.gesture_check_text);
        toolbar.setNavigationIcon(R.mipmap.btn_back);
        tv_forget=(TextView)findViewById(R.id.gesture_check_forget);
        bigView.setHitColor(getResources().getColor(R.color.colorGreen));
        bigView.buildWithDefaultStyle();
        smallView.setHitColor(getResources().getColor(R.color.colorAppDark));
        smallView.buildWithDefaultStyle();
        // The forget link is shown only for flag 2 (see DataInit) and opens GesureSetting without
        // finishing this screen.
        tv_forget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(GestureCheck.this,GesureSetting.class));
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For flag 2, back calls clearActivity instead of finish; onKeyDown repeats this
                // for the hardware key.
                if(flag==2){
                    ActivityUtil.getInstance().clearActivity();
                }else {
                    finish();
                }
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
                        // The stored key is read again on every completed pattern, so a value
                        // written elsewhere is used on the next attempt.
                        String shared_key=FileUtils.getInstance().getInfo(Constant.GESTURE_PWD_KEY);
                        patternHelper.validateForChecking(hitList,shared_key);
                        boolean isOK=patternHelper.isOk();
                        // updateStatus and updateState take an error flag, hence the negation of
                        // isOK.
                        view.updateStatus(!isOK);
                        smallView.updateState(hitList, !isOK);
                        // On a finished attempt only the hit state is cleared and the outcome is
                        // handled in onClear; otherwise updateMsg shows the helper's message for
                        // the next try.
                        if (patternHelper.isFinish()) {
                            view.clearHitState();

                        } else {
                            updateMsg();
                        }
                    }

                    @Override
                    public void onClear(PatternLockerView view) {
                        if (patternHelper.isFinish()) {
                            // A wrong result ends the gesture session. After clearActivity, the
                            // login password for the current mode is erased in memory and in
                            // FileUtils, and the matching login screen is opened.
                            if(patternHelper.isPwdWrong()){
                                ToastUtils.showLong(GestureCheck.this
                                        ,getResources().getString(R.string.toast_verify_faile_login));
                                ActivityUtil.getInstance().clearActivity();
                                int mode=MyApplication.getInstance().getMode();
                                if(mode==0){
                                    MyApplication.getInstance().setMobilepass("");
                                    FileUtils.getInstance().setInfo("mobilepass", "");
                                    startActivity(new Intent(GestureCheck.this,LoginActivity.class));
                                }else if(mode==1){
                                    MyApplication.getInstance().setEmailpass("");
                                    FileUtils.getInstance().setInfo("emailpass", "");
                                    startActivity(new Intent(GestureCheck.this,EmailLoginActivity.class));
                                }
                            }else{
                                // Flag 1 passes flag and title on to GestureDraw so a new pattern
                                // can be drawn, and this check screen finishes.
                                if(flag==1){
                                    Intent intent=new Intent();
                                    intent.putExtra("flag", flag);
                                    intent.putExtra("title", title);
                                    intent.setClass(GestureCheck.this, GestureDraw.class);
                                    startActivity(intent);
                                    finish();
                                }else if(flag==2){
                                    finish();
                                }else {
                                    // Any flag other than 1 or 2, including the default -1,
                                    // switches the gesture lock off and clears the stored key
                                    // before returning RESULT_OK.
                                    FileUtils.getInstance().setBool(Constant.IS_GESTURE_OPEN,false);
                                    FileUtils.getInstance().setInfo(Constant.GESTURE_PWD_KEY, "");
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        }
                    }
                });
    }

    private void DataInit(){
        Intent intent=getIntent();
        patternHelper=new PatternHelper(this);
        title=intent.getStringExtra("title");
        // A missing flag extra gives -1, which onClear treats as a request to turn the gesture
        // lock off.
        flag=intent.getIntExtra("flag", -1);
        toolbar.setTitle(title);
        if(flag==2){
            tv_forget.setVisibility(View.VISIBLE);
        }else tv_forget.setVisibility(View.GONE);
        tv_textinfo.setText(getResources().getString(R.string.gesture_pass_verfication));
    }

    /**
     * The text turns red while the helper reports not ok, and returns to the normal color once it
     * is ok.
     */
    private void updateMsg() {
        tv_textinfo.setText(patternHelper.getMessage());
        if (patternHelper.isOk()) {
            tv_textinfo.setTextColor(getResources().getColor(R.color.colorText));
        } else {
            tv_textinfo.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key-down so the default back handling does not also run.
        if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
            if(flag==2){
                ActivityUtil.getInstance().clearActivity();
            }else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
