/*
 * Shows the current user's "say something" signs in a list and posts a new sign built from the
 * user's current travel status. onCreate builds signAdv and the adapter, then getLocalSigns fills
 * datalist from the local store and, only when that store is empty, starts GetNewSigns to fetch
 * from the server. The tasks share datalist, the min_id/max_id bounds (which getView updates as
 * rows are drawn), and the isGettingSign/isEndofSign flags. Each background step returns 0 on
 * success, 1 when the server or local store gives nothing usable, and 2 on an exception, and
 * onPostExecuteCore on the UI thread acts on that code. GetSigns falls back to GetRemoteSigns, and
 * PostSignAdv uploads signAdv.
 */
package com.syrolia.chengchebao.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syrolia.chengchebao.R;
import com.syrolia.chengchebao.cond.SignAdvance;
import com.syrolia.chengchebao.cond.SignList;
import com.syrolia.chengchebao.helper.JsonHelper;
import com.syrolia.chengchebao.helper.ToastHelper;
import com.syrolia.chengchebao.helper.UserHelper;
import com.syrolia.chengchebao.model.Sign;
import com.syrolia.chengchebao.model.Status;
import com.syrolia.chengchebao.service.DataService;
import com.syrolia.chengchebao.util.Constants;
import com.syrolia.ui.base.BaseActivity;
import com.syrolia.ui.base.BaseAsyncTask;
import com.syrolia.ui.base.BaseListAdapter;
import com.syrolia.ui.util.Utils;
import com.ocpsoft.pretty.time.PrettyTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCommentActivity extends BaseActivity {
    /**
     * Backs listAdapter. GetSigns and GetRemoteSigns append pages at the end, and GetNewSigns
     * inserts newer signs at the front.
     */
    private List<Sign> datalist = new ArrayList<Sign>();
    private ListView commentItemsList;
    private BaseListAdapter<Sign> listAdapter;
    private LinearLayout mMoreView;
    private EditText content;
    private Status status;
    /**
     * Lowest and highest sign id among rows the list has drawn, with 0 meaning none seen yet. They
     * serve as paging bounds, min_id for older pages and max_id for newer ones.
     */
    private long max_id, min_id;
    /**
     * Sign to be uploaded by PostSignAdv, filled once in onCreate from the status read there.
     */
    private SignAdvance signAdv;
    /**
     * isGettingSign is set before a fetch and cleared only by a task that succeeds. isEndofSign is
     * set when a server page comes back shorter than requested.
     */
    private boolean isGettingSign = false, isEndofSign = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_comment);
        content = (EditText) findViewById(R.id.comment_content);
        status = UserHelper.getCurrentStatus();
        ((TextView) findViewById(R.id.NavigationTitle)).setText("我的乘论");
        ((Button) findViewById(R.id.NavigationLeftButton)).setText(getString(R.string.btn_historyback));
        ((Button) findViewById(R.id.NavigationLeftButton))
                .setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
        // Uses the status snapshot taken above, so later changes to the current line or stops do
        // not reach this object.
        signAdv = new SignAdvance();
        signAdv.setCity_id(UserHelper.getCityId());
        signAdv.setLine(status.getCurrent_busline());
        signAdv.setDst_station(status.getCurrent_dest());
        signAdv.setCur_station(status.getCurrent_stop());
        signAdv.setCategory(status.getCurrent_category());
        signAdv.setPermission(status.getPermission());
        signAdv.setSpecial(Constants.SIGN_SPECIAL_SAYSOMETHING);

        // Tapping the footer fetches signs newer than max_id from the server. The wait dialog
        // shown here is closed by GetNewSigns.onPostExecuteCore.
        mMoreView = (LinearLayout) getLayoutInflater().inflate(R.layout.pull_to_refresh_bottom, null);
        mMoreView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                waitDialog(null, "获取数据中");
                new GetNewSigns().execute(new Void[0]);

            }
        });
        listAdapter = new BaseListAdapter<Sign>(datalist, new BaseListAdapter.ListAdapterCallback() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Sign sign = datalist.get(position);
                // A new row is inflated on every call, so convertView is never reused and every
                // label starts from the layout's defaults.
                convertView = getLayoutInflater().inflate(R.layout.usercomment_item, null);
                String statusLabel = "等候";
                // Any status other than SIGN_STATUS_ONLINE keeps the default label.
                switch (sign.getSign_status()) {
                    case Constants.SIGN_STATUS_ONLINE:
                        statusLabel = "乘坐";
                        break;
                    default:
                        break;
                }
                ((TextView) convertView.findViewById(R.id.sign_status)).setText(statusLabel);
                ((TextView) convertView.findViewById(R.id.line_name)).setText(sign.getLine());
                ((TextView) convertView.findViewById(R.id.comment_content)).setText(sign.getContent());

                // created_time is parsed with the same pattern used when saving and shown as a
                // relative time.
                PrettyTime prettyTime = new PrettyTime();
                ((TextView) convertView.findViewById(R.id.comment_date)).setText(prettyTime.format(Utils.stringToDate(sign.getCreated_time(), "yyyy-MM-dd HH:mm:ss")));
                // The bounds widen only as rows are drawn. For example, drawing ids 12, 9 and 15
                // leaves min_id 9 and max_id 15. A real id of 0 would look like "unset".
                min_id = min_id == 0 ? sign.getSign_id() : Math.min(sign.getSign_id(), min_id);
                max_id = max_id == 0 ? sign.getSign_id() : Math.max(sign.getSign_id(), max_id);
                return convertView;
            }
        });
        // Must be assigned before getLocalSigns, which adds the footer to this list.
        commentItemsList = (ListView) findViewById(R.id.comment_list);
        // Runs before setAdapter because older Android versions accept addFooterView only before
        // an adapter is set.
        getLocalSigns();
        commentItemsList.setAdapter(listAdapter);
    }

    /**
     * Loads the current user's stored signs into datalist. If none are stored, it fetches from the
     * server. If fewer than 20 rows result, it adds the "more" footer.
     */
    private void getLocalSigns() {
        DataService ds = new DataService();
        status = UserHelper.getCurrentStatus();

        SignList cond = new SignList();
        cond.setCategory(0);
        cond.setUser_id(UserHelper.getCurrentUser().getUser_id());
        cond.setSpecial(Constants.SIGN_SPECIAL_SAYSOMETHING);
        // When called from onCreate, min_id is still 0 because no row has been drawn yet.
        cond.setMin_id(min_id);
        cond.setSign_status(-1);
        cond.setCount(0);
        List<Sign> signs = ds.listLocalSign(cond);
        datalist.addAll(signs);
        // Nothing is stored locally, so the server is asked. The flag is raised first and is
        // cleared by GetNewSigns only on success.
        if (datalist.size() == 0) {
            isGettingSign = true;
            new GetNewSigns().execute(new Void[0]);
        }
        // Fewer than 20 rows lets the user pull more through the footer.
        if (datalist.size() < 20)
            commentItemsList.addFooterView(mMoreView);
    }

    class ClickEvent implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Reads online signs of the current line older than min_id from the local store, and turns to
     * GetRemoteSigns when the store runs short.
     */
    public class GetSigns extends BaseAsyncTask<Void, Void, Integer> {
        private List<Sign> signs;

        @Override
        protected Integer doInBackground(Void... params) {
            DataService ds = new DataService();
            // The status is reread so the query uses the busline current at run time, not the one
            // from onCreate.
            status = UserHelper.getCurrentStatus();
            SignList cond = new SignList();
            cond.setCategory(0);
            cond.setCity_id(UserHelper.getCityId());
            cond.setLine(status.getCurrent_busline());
            cond.setSpecial(Constants.SIGN_SPECIAL_SAYSOMETHING);
            cond.setMin_id(min_id);
            cond.setSign_status(Constants.SIGN_STATUS_ONLINE);

            try {
                signs = ds.listLocalSign(cond);
                // A null page gives result 1, which makes onPostExecuteCore start GetRemoteSigns.
                if (signs == null)
                    return 1;
                else {
                    if (signs != null) {
                        // The page joins datalist on the UI thread; joined is datalist as it will be then.
                        List<Sign> joined = new ArrayList<Sign>(datalist);
                        joined.addAll(signs);
                        min_id = min_id == 0 ? signs.get(joined.size() - 1).getSign_id() : Math.min(joined.get(joined.size() - 1).getSign_id(), min_id);
                        cond.setMin_id(min_id);
                    }
                    // A page exactly as long as the requested count gives 0, meaning the local
                    // store had enough. A shorter page gives 1 and triggers the remote fetch.
                    return signs.size() == cond.getCount() ? 0 : 1;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // After an exception, onPostExecuteCore neither clears isGettingSign nor starts the
            // remote fetch.
            return 2;
        }

        @Override
        protected void onPostExecuteCore(Integer result) {
            // The page joins datalist here on the UI thread, together with notifyDataSetChanged,
            // not in doInBackground.
            if (signs != null) {
                datalist.addAll(signs);
                listAdapter.notifyDataSetChanged();
            }
            if (result == 0) {
                isGettingSign = false;
            } else if (result == 1) {
                new GetRemoteSigns().execute(new Void[0]);
            }
        }
    }

    /**
     * Server counterpart of GetSigns for the same query, and it caches what it receives in the
     * local store.
     */
    public class GetRemoteSigns extends BaseAsyncTask<Void, Void, Integer> {
        private List<Sign> signs;

        @Override
        protected Integer doInBackground(Void... params) {
            DataService ds = new DataService();
            status = UserHelper.getCurrentStatus();
            SignList cond = new SignList();
            cond.setCategory(0);
            cond.setCity_id(UserHelper.getCityId());
            cond.setLine(status.getCurrent_busline());
            cond.setSpecial(Constants.SIGN_SPECIAL_SAYSOMETHING);
            cond.setMin_id(min_id);
            cond.setSign_status(Constants.SIGN_STATUS_ONLINE);

            try {
                JSONObject json = ds.listsign(cond);
                if (json.getBoolean("success")) {
                    JSONArray array = json.getJSONArray("signs");
                    signs = JsonHelper.jsonToArray(array, Sign.class);
                    if (signs != null && signs.size() != 0) {
                        ds.putLocalSign(signs);
                        // A page shorter than the requested count marks the end of available
                        // signs.
                        if (signs.size() < cond.getCount()) {
                            isEndofSign = true;
                        }
                    }
                    // Success is reported even when the server returns an empty array.
                    return 0;
                } else
                    return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 2;
        }

        @Override
        protected void onPostExecuteCore(Integer result) {
            // Only success appends and clears the flag. Result 1 or 2 leaves isGettingSign set.
            if (result == 0) {
                if (signs != null)
                    datalist.addAll(signs);
                listAdapter.notifyDataSetChanged();
                isGettingSign = false;
            }
        }
    }

    /**
     * Asks the server, through listusersign, for the current user's signs beyond max_id. It caches
     * them locally and puts them at the top of the list.
     */
    public class GetNewSigns extends BaseAsyncTask<Void, Void, Integer> {
        List<Sign> signs;

        @Override
        protected Integer doInBackground(Void... params) {
            DataService ds = new DataService();
            status = UserHelper.getCurrentStatus();

            SignList cond = new SignList();
            cond.setCategory(0);
            cond.setCity_id(UserHelper.getCityId());
            cond.setUser_id(UserHelper.getCurrentUser().getUser_id());
            cond.setSpecial(Constants.SIGN_SPECIAL_SAYSOMETHING);
            // max_id is 0 if no row has been drawn yet, as on the first load from getLocalSigns.
            cond.setMax_id(max_id);

            try {
                JSONObject json = ds.listusersign(cond);
                if (json.getBoolean("success")) {
                    JSONArray array = json.getJSONArray("signs");
                    signs = JsonHelper.jsonToArray(array, Sign.class);
                    if (signs != null && signs.size() != 0) {
                        // Stored locally so the next getLocalSigns finds them without the server.
                        ds.putLocalSign(signs);
                        if (signs.size() < cond.getCount()) {
                            isEndofSign = true;
                        }
                    }
                    return 0;
                } else
                    return 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 2;
        }

        @Override
        protected void onPostExecuteCore(Integer result) {
            if (result == 0) {
                closeWaitDialog();
                if (signs != null)
                    datalist.addAll(0, signs);
                listAdapter.notifyDataSetChanged();

                isGettingSign = false;
                // A page of fewer than 20 means nothing more to load, so the footer goes.
                if (signs.size() < 20)
                    commentItemsList.removeFooterView(mMoreView);
            } else {
                // Both a server refusal (1) and an exception (2) show the network alert.
                closeWaitDialogAndShowAlert(getString(R.string.err_network_disconnected));
            }
        }
    }

    /**
     * Uploads signAdv. On success it records the time of the status update and resets the input
     * UI; otherwise it shows the server's message or a network message.
     */
    public class PostSignAdv extends BaseAsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            DataService ds = new DataService();
            try {
                JSONObject json = ds.putsign(signAdv);
                if (json.getBoolean("success")) {
                    // Local history is updated only after the server accepts the sign.
                    ds.updateLocalHistory(signAdv);
                    // messageFromServer holds the score message on success and the server's error
                    // text on refusal, for the UI step.
                    messageFromServer = UserHelper.addScore(json);
                    return 0;
                } else {
                    messageFromServer = json.getString("error_message");
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 2;
        }

        @Override
        protected void onPostExecuteCore(Integer result) {
            if (result == 0) {
                // Stamps the status with the current time in the same pattern used for parsing,
                // then persists it.
                status.setUpdate_status_time(Utils.dateToString(new Date(),
                        "yyyy-MM-dd HH:mm:ss"));
                UserHelper.saveCurrentStatus(status);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(content.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                // Shows the MainTabs view of the hosting parent activity again.
                getParent().findViewById(R.id.MainTabs).setVisibility(
                        View.VISIBLE);
                content.setText("");
            } else if (result == 1) {
                ToastHelper.showMessage(messageFromServer);
            } else {
                ToastHelper.showMessage("网络连接失败，稍后系统会再次尝试");
            }
            super.onPostExecuteCore(result);
            // Runs for every result, so the wait dialog never stays open after a post.
            closeWaitDialog();
        }

    }
}
