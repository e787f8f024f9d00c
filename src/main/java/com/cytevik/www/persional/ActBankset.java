/*
 * Shows the user's bank cards, passed in as a JSON string extra, as a single-choice list and lets
 * the user make one of them the default card. onCreate parses the "cards" array into parallel
 * bankNames, cardIds and bankLabels arrays, turning each numeric bankid into an entry of the
 * banknames string array, and records which card arrives flagged as default. Tapping a row checks
 * its radio button and opens a confirm dialog. Confirming posts the card id to the server in the
 * background. On success the activity finishes with result 188, carrying the card id and bank
 * name; leaving through the back button or back key without a new default reports result 44.
 */
package com.cytevik.www.persional;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cytevik.www.R;
import com.cytevik.www.util.ServerClient;
import com.cytevik.www.main.BaseActivity;
import com.cytevik.www.orthers.ActRecharge;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActBankset extends BaseActivity {
    ListView bankListView = null;

    BankAdapter adapter;
    private int userId = 0;
    private String userName = null;

    /**
     * Parsed "cards" extra; it is set to null again if parsing or any lookup fails.
     */
    private JSONArray cardsArray = null;
    String[] bankNames = null;
    String[] cardIds = null;
    String[] bankNameResources=null;
    String[] bankLabels;


    String selectedBankName = "";
    /**
     * Set only after the server confirms a new default; while false, onDestroy and onKeyDown
     * report result 44.
     */
    boolean defaultSet = false;

    View backButton;
    View addButton;
    View contentLayout;
    /**
     * Position of the card whose "default" field is the string "true". It stays -1 when no card
     * has that flag, so the adapter starts with no radio checked. If several cards have the flag,
     * the last one wins.
     */
    int defaultIndex=-1;
    /**
     * Replaced only when the caller passes the "withdrawPsw" extra. It is read only after a
     * default has been set, where false starts Acttxpwd1 before this screen finishes.
     */
    boolean needWithdrawPassword=true;

    /**
     * Binds the parallel names and cardIds arrays to act_bank_one rows, each with a bank name, a
     * card text and a radio button. The row count is names.length, so cardIds must be at least as
     * long.
     */
    class BankAdapter extends BaseAdapter {

        private String[] names;
        private String[] cardIds;
        private Context context;
        class ViewHolder {
            RadioButton radioButton;
            TextView bankNameView;
            TextView accountView;
        }

        /**
         * Checked flag for each row, keyed by the position's decimal string. Only the constructor
         * ever stores true, so when rows are bound only the default row shows as checked.
         */
        HashMap<String, Boolean> checkedStates= new HashMap<String, Boolean>();

        public BankAdapter(Context context , String[] names, String[] ids, int defaultIndex) {
            this.names = names;
            this.cardIds=ids;
            this.context = context;
            // The -1 default, or any other negative index, leaves every row unchecked.
            if(defaultIndex>-1){
                this.checkedStates.put(String.valueOf(defaultIndex), true);
            }

        }
        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            return names[position]+"/"+cardIds;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertview, ViewGroup parent) {
            ViewHolder vh = null;
            LayoutInflater li = LayoutInflater.from( context);
            if (convertview == null) {
                // Inflated with no parent, so the XML root's layout_ attributes are not resolved
                // against the list.
                convertview = li.inflate(R.layout.act_bank_one, null);

                vh = new ViewHolder();
                vh.bankNameView = (TextView) convertview.findViewById(R.id.tvbankname);
                vh.accountView = (TextView) convertview.findViewById(R.id.tvbankaccount);
                convertview.setTag(vh);

            }
            else {
                vh=(ViewHolder) convertview.getTag();

            }


            vh.bankNameView.setText(names[position]);
            vh.accountView.setText(cardIds[position]);
            // Looked up on every bind, outside the creation branch, so recycled rows also get
            // their radio button.
            vh.radioButton=(RadioButton) convertview.findViewById(R.id.rbcurrent);

            // A missing entry counts as unchecked and is stored as false, so later binds find an
            // explicit value.
            if (checkedStates.get(String.valueOf(position)) == null
                    || checkedStates.get(String.valueOf(position)) == false) {
                checkedStates.put(String.valueOf(position), false);
                vh.radioButton.setChecked(false);
            } else
                vh.radioButton.setChecked(true);
            return convertview;
        }


    }


    /**
     * Builds a wrap-content dialog with a transparent background from bankset_dialog. OK makes the
     * card at index the default and closes the dialog. Cancel or a touch outside only closes it,
     * and the radio check made by the tap stays in place.
     */
    void showSetDefaultDialog(final int index){
        final Dialog dialog = new Dialog(this,R.style.dialog_style);
        LayoutInflater inflater = LayoutInflater.from(this);
        View root = inflater.inflate(R.layout.bankset_dialog,null);
        WindowManager.LayoutParams layoutParams=dialog.getWindow().getAttributes();
        layoutParams.width=WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);


        View btnOk=root.findViewById(R.id.iv_bankset_ok);
        View btnCancel=root.findViewById(R.id.iv_bankset_cancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDefaultCard(index);
                dialog.dismiss();

            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                return;
            }
        });


        dialog.setContentView(root);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);


        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    /**
     * Creates the adapter that onCreate later installs, then sizes the list so every row shows
     * without scrolling. Each row is inflated and measured, and the dividers between rows are
     * added. Example: three rows of 120 px with 2 px dividers give 360 + 2 × 2 = 364 px.
     */
    void setListViewHeightBasedOnChildren(ListView listView) {
        Log.d("lzzx", "into setListViewHeightBasedOnChildren");
        adapter= new BankAdapter(this,bankNames,cardIds,this.defaultIndex);

        if (adapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) { // 返回数据项的数目
            Log.d("lzzx", "start getview");
            View listItem = adapter.getView(i, null, listView);
            Log.d("lzzx", "start measure");
            // A measure spec of 0 is UNSPECIFIED with size 0, so each row reports its natural
            // height.
            listItem.measure(0, 0); // 计算子项View 的宽高
            Log.d("lzzx", "start get Height");
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        Log.d("lzzx", "end get totalheight");

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // count rows have count minus one dividers between them. count is at least one here,
        // because onCreate calls this only when the card arrays were allocated.
        params.height = totalHeight
                + (listView.getDividerHeight() * (adapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
        Log.d("lzzx", "end setListViewHeightBasedOnChildren");

    }

    /**
     * Sends cardid to okisbankapp/banksetdefault on a background thread and handles the JSON reply
     * on the main thread. An empty card id shows a data-error toast and sends nothing.
     */
    void setDefaultCard(int index){
        final String cardId=cardIds[index];
        final String bankName=bankNames[index];

        if(cardId.equals("")){

            ServerClient.showToast(getApplication(), "数据出错，请稍后重试或来电咨询");

        }else{
            AsyncTask<String, Integer, String> asyncTask = new AsyncTask<String, Integer, String>() {
                protected String requestSetDefault(String... args) {
                    String params = "cardid="+args[0];

                    String apiagentjson = ServerClient.requestServer(ActBankset.this.getApplication(), "okisbankapp/banksetdefault", params);
                    Log.e("BANkCARDSGET：", apiagentjson);
                    return apiagentjson;
                }
                protected void handleResult(String result) {
                    // The transport's sentinel strings for no network, a null body and an empty
                    // body are all reported as a network error.
                    if (!"network_not_available".equals(result) && !"null".equals(result) && !"".equals(result)) {
                        try {
                            JSONObject jsonobject = new JSONObject(result);
                            int rc = jsonobject.getInt("rc");

                            // rc 1 is success. rc 0 means the session is not logged in and opens
                            // login. Any other rc shows the server's rm text.
                            if (rc == 1) {
                                defaultSet=true;
                                ServerClient.showToast(ActBankset.this.getApplication(), "默认银行卡设置成功");

                                Intent recharge=new Intent(ActBankset.this,ActRecharge.class);
                                recharge.putExtra("cardid",cardId);
                                recharge.putExtra("bankname",bankName);
                                // When the caller passed withdrawPsw as false, Acttxpwd1 is
                                // started just before this screen finishes.
                                if(!needWithdrawPassword){
                                    startActivityForResult(new Intent(ActBankset.this,Acttxpwd1.class),0);
                                }
                                // Result 188 returns the chosen card id and bank name to the
                                // caller, inside an Intent aimed at ActRecharge.
                                ActBankset.this.setResult(188, recharge);
                                ActBankset.this.finish();

                            } else if(rc==0){
                                ServerClient.showToast(ActBankset.this.getApplication(), "您还没登录，请登录后再试");
                                ServerClient.startLogin(ActBankset.this);
                            }else {
                                String rm = jsonobject.getString("rm");
                                ServerClient.showToast(ActBankset.this.getApplication(), rm);
                            }
                        } catch (JSONException e) {
                            ServerClient.showToast(ActBankset.this.getApplication(), "网络异常，请稍后再试");
                        }
                    } else {
                        ServerClient.showToast(ActBankset.this.getApplication(), "网络异常，请稍后再试");
                    }

                }

                @Override
                protected String doInBackground(String... strings) {
                    return requestSetDefault(strings);
                }

                @Override
                protected void onPostExecute(String s) {
                    handleResult(s);
                }
            };
            asyncTask.execute(cardId);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a child finishes with 44, this screen passes 44 up to its own caller and closes
        // too.
        if (resultCode == 44) {
            setResult(44);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bank_set);

        Log.d("lzzx", "into bankset");
        bankListView = (ListView) findViewById(R.id.lvbanks);


        Intent intent = getIntent();
        userName = intent.getStringExtra("username");
        userId = intent.getIntExtra("userid", 0);
        String banks=intent.getStringExtra("cards");
        if(intent.hasExtra("withdrawPsw")){
            needWithdrawPassword=intent.getBooleanExtra("withdrawPsw",true);
        }

        SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(this);
        String tellPhone=preferences.getString("tellphone","400-000-0000");
        TextView tvPhone=(TextView)findViewById(R.id.tv_bank_set_phone);
        // The configured phone number from preferences is appended to the help text, followed by a
        // full stop and a newline.
        tvPhone.setText(getResources().getString(R.string.text_act_bank_new)+tellPhone+"。\n");

        // Indexed by each card's numeric bankid, so the order of this array must match the bank
        // ids the server sends.
        bankNameResources=getResources().getStringArray(R.array.banknames);


        backButton=findViewById(R.id.iv_bank_set_back);
        addButton=findViewById(R.id.rl_bank_set_toadd);
        contentLayout=findViewById(R.id.ll_bankset_ll);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ActBanknew with the user name and closes this list, so finishing the add
                // screen does not return here.
                startActivity(new Intent(ActBankset.this,ActBanknew.class).putExtra("username",userName));
                ActBankset.this.finish();
                return;
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 44 tells the caller that no default was chosen.
                ActBankset.this.setResult(44);
                ActBankset.this.finish();
            }
        });

        try {
            cardsArray = new JSONArray(banks);
            // The arrays are allocated only for a non-empty list. An empty array leaves bankNames
            // null, so the check below shows the error toast.
            if(cardsArray.length()>0){
                bankNames=new String[cardsArray.length()];
                cardIds=new String[cardsArray.length()];
                bankLabels=new String[cardsArray.length()];
            }
            for (int i = 0; i < cardsArray.length(); i++) {
                JSONObject obj=(JSONObject)cardsArray.get(i);

                // Example: bankid "3" selects the fourth banknames entry. A non-numeric or
                // out-of-range id throws and lands in the catch.
                bankNames[i]=bankNameResources[Integer.parseInt(obj.getString("bankid"))];
                cardIds[i]=obj.getString("cardid");
                bankLabels[i]=bankNameResources[Integer.parseInt(obj.getString("bankid"))];
                Log.d("lzzx","bankname:"+bankLabels[i]);
                if("true".equals(obj.getString("default"))){
                    defaultIndex=i;
                }
            }
            Log.d("lzzx", "end of data");
        }catch (Exception ex){
            cardsArray=null;
            bankNames=null;
        }


        // setListViewHeightBasedOnChildren must run before setAdapter, because it is what creates
        // the adapter.
        if(bankNames!=null&&cardIds!=null){
            setListViewHeightBasedOnChildren(bankListView);
            bankListView.setAdapter(adapter);

            bankListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    selectedBankName = bankNames[position];

                    Log.d("lzzx", "bankset item onclick");
                    // Checks the tapped row's radio and clears the others directly on the row
                    // views, without changing the adapter's checkedStates.
                    for (int i = 0; i < bankListView.getCount(); i++) {

                        RadioButton rb = (RadioButton) bankListView.getChildAt(i).findViewById(R.id.rbcurrent);
                        if (i == position) {
                            rb.setChecked(true);
                        } else {
                            rb.setChecked(false);
                        }

                    }
                    showSetDefaultDialog(position);

                }
            });
        }else{
            ServerClient.showToast(getApplication(), "数据出错，请稍后再试");
        }



    }

    @Override
    protected void onDestroy() {
        if(!defaultSet){
            setResult(44);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("lzzx", "banknew click back");
        // Back is always consumed. It finishes with 44 only while no default has been set;
        // otherwise the key does nothing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(!defaultSet) {
                setResult(44);
                this.finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
