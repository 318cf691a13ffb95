/*
 * Shows a settings screen with a fixed five-item menu: log in or out, change password, check for
 * updates, about, and exit. The first item's label and the first two actions depend on whether the
 * shared application session is null. Tapping either of them without a session opens the login
 * screen with back_activity set to system. Logout goes through a confirmation dialog that nulls
 * the session and swaps the first label back. Footer buttons switch to the main or order screens,
 * and Back opens the exit dialog instead of closing the activity.
 */
package com.galnelor.iticketnet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SystemActivity extends BaseActivity {
    private static final String TAG = "SystemActivity";

    private ArrayAdapter<String> adapterMenu;

    ListView lvSystemMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system);
        TextView mTitleButton = (TextView) findViewById(R.id.title);
        mTitleButton.setText(R.string.app_title_system);
        TextPaint tp = mTitleButton.getPaint();
        tp.setFakeBoldText(true);

        Session session = ITicketNetApplication.session;

        List<String> listMenu = new ArrayList<String>();
        // Only position 0 is labelled by session state; the other four labels are fixed, and the
        // click handler relies on this order of positions 0 to 4.
        listMenu.add(session == null ? "登录" : "注销");
        listMenu.add("修改密码");
        listMenu.add("软件更新");
        listMenu.add("关于我们");
        listMenu.add("退出系统");

        adapterMenu = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, listMenu);

        lvSystemMenu = (ListView) findViewById(R.id.lvSystemMenu);
        lvSystemMenu.setAdapter(adapterMenu);

        lvSystemMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The session is read again on every tap, so the action follows the current
                // session even when the first label was set under a different state.
                Session session = ITicketNetApplication.session;
                if (position == 0) {
                    if (session == null) {
                        // 跳转到登录页面
                        Intent intent = new Intent(SystemActivity.this,
                                LoginActivity.class);
                        intent.putExtra("back_activity", "system");
                        SystemActivity.this.startActivity(intent);
                    } else {
                        showDialog();
                    }
                } else if (position == 1) {
                    if (session == null) {
                        // 跳转到登录页面
                        Intent intent = new Intent(SystemActivity.this,
                                LoginActivity.class);
                        intent.putExtra("back_activity", "system");
                        SystemActivity.this.startActivity(intent);
                    } else {
                        // The toast is shown before the password screen starts, so it stays
                        // visible during the switch.
                        Toast.makeText(SystemActivity.this, "正在跳转修改密码页面..., 请稍后",
                                Toast.LENGTH_LONG).show();
                        // 跳转到修改密码页面
                        Intent intent = new Intent(SystemActivity.this,
                                ModifyPwdActivity.class);
                        SystemActivity.this.startActivity(intent);
                    }
                } else if (position == 2) {
                    // 检测更新
                    ITicketNetApplication.getServerVerCode(SystemActivity.this,
                            true);
                } else if (position == 3) {
                    // 关于我们
                    Intent intent = new Intent(SystemActivity.this,
                            AboutActivity.class);
                    SystemActivity.this.startActivity(intent);
                } else if (position == 4) {
                    // 退出系统
                    ITicketNetApplication
                            .showExitdialog(SystemActivity.this);
                }
            }
        });

        // The footer is wired after the menu is set up.
        bindFooterButtonEvent();

        Log.d(TAG, "onCreate.");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart.");
    }

    /**
     * Asks before logging out. On confirm it clears the shared session and relabels the first item.
     */
    protected void showDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认注销吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Clearing the static session logs the user out for every screen that
                        // reads it.
                        ITicketNetApplication.session = null;
                        // 修改
                        adapterMenu.remove(adapterMenu.getItem(0));
                        adapterMenu.insert("登录", 0);
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    private void bindFooterButtonEvent() {
        TextView tvMain = (TextView) findViewById(R.id.footer_btn_main);
        TextView tvMyOrder = (TextView) findViewById(R.id.footer_btn_myorder);
        TextView tvOption = (TextView) findViewById(R.id.footer_btn_option);

        // The option button stands for the current screen, so it is disabled and its listener
        // below does nothing.
        tvOption.setEnabled(false);

        tvMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SystemActivity.this, ITicketNetActivity.class);
                SystemActivity.this.startActivity(intent);
                // The main screen is opened and this one finished, so switching tabs does not
                // stack settings screens.
                SystemActivity.this.finish();
            }
        });

        tvMyOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // With a session, the orders screen opens and this one finishes. Without one,
                // login opens with back_activity set to myorder and this screen stays beneath it.
                if (ITicketNetApplication.session != null) {
                    intent.setClass(SystemActivity.this, MyOrderActivity.class);
                    SystemActivity.this.startActivity(intent);
                    SystemActivity.this.finish();
                } else {
                    intent.setClass(SystemActivity.this, LoginActivity.class);
                    intent.putExtra("back_activity", "myorder");
                    SystemActivity.this.startActivity(intent);
                }
            }
        });

        tvOption.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

    /**
     * Back is consumed; other keys get default handling. Only the first Back press (repeat count 0)
     * opens the exit dialog; held-key repeats are ignored.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            ITicketNetApplication.showExitdialog(SystemActivity.this);
        }

        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
