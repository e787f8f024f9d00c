/*
 * Collects a user's real name, ID number and bank card details on one screen and sends them in a
 * single request to bind the card and set the real name. initViews wires the widgets, pre-fills
 * stored identity data and builds a three-level province, city and district picker from a bundled
 * JSON asset via parseAreaJson. Bank and area choices are kept in fields that validateForm checks
 * in a fixed order before submitRealname posts them from an AsyncTask. On success the returned
 * profile is written to default SharedPreferences, a broadcast is sent and the screen closes.
 */
package com.cytevik.www.main;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.cytevik.www.R;
import com.cytevik.www.XView.LoadingProgressDialog;
import com.cytevik.www.model.AreaItem;
import com.cytevik.www.util.XorCodec;
import com.cytevik.www.util.HttpUtils;
import com.cytevik.www.util.AssetUtils;
import com.cytevik.www.util.ServerClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActRealnameVerify extends BaseActivity {

    ImageView submitView;

    EditText phoneEdit;
    EditText nameEdit;
    EditText idCardEdit;

    EditText bankBranchEdit;
    EditText bankCardEdit;
    Spinner bankSpinner = null;
    /**
     * Filled once in initViews from R.array.banknames; the adapter and the selection listener both
     * index into it by spinner position.
     */
    ArrayList<String> bankNames = new ArrayList<String>();
    TextView bankAddressView;

    /**
     * Shows provinceNames, cityNames and districtNames as its three columns, so the picker indices
     * it reports address the same slots in those lists and in regionIds.
     */
    OptionsPickerView areaPicker;
    ArrayList<String> provinceNames;
    ArrayList<String> provinceIds;
    ArrayList<List<String>> cityNames;
    ArrayList<List<List<String>>> districtNames;
    /**
     * Parallel to districtNames: regionIds[p][c][d] holds the regionId of the district named
     * districtNames[p][c][d].
     */
    ArrayList<List<List<String>>> regionIds;
    /**
     * Stays empty until the area picker reports a choice; sent as regionId in the request.
     */
    private String selectedRegionId = "";

    private String selectedBankName = "";
    private String selectedProvince = "";
    private String selectedCity = "";
    private String selectedDistrict = "";

    /**
     * Picks the result code set in finish and onDestroy: 188 when true, 44 otherwise.
     */
    boolean resultChanged = false;
    String extraText = "";

    /**
     * Captured on the UI thread by validateForm and read later by the background task in
     * submitRealname.
     */
    String fullNameInput = "";
    String idNumberInput = "";
    String bankBranchName = "";
    String bankCardNumber = "";

    /**
     * Loaded from preferences in initViews; a non-empty saved name locks the name and ID fields.
     */
    String savedIdNumber = "";
    String savedFullName = "";

    SharedPreferences prefs = null;
    LoadingProgressDialog loadingDialog = null;

    /**
     * Keeps selectedBankName in step with the spinner; the bank address click handler and
     * validateForm both treat an empty value as no bank chosen.
     */
    OnItemSelectedListener bankSpinnerListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            selectedBankName = bankNames.get(arg2);
            // getItemId returns the position, so this test passes for every selection and the tick
            // icon is always hidden on the view shown in the closed spinner.
            if (arg2 == arg3) {
                ImageView image = (ImageView) arg1.findViewById(R.id.rb_realname_verify_spinner_item_select);
                image.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            selectedBankName = "";
        }
    };

    /**
     * Serves bankNames to the spinner, reusing convertView when given and inflating the item
     * layout otherwise.
     */
    BaseAdapter bankAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return bankNames.size();
        }

        @Override
        public Object getItem(int arg0) {
            return bankNames.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            View view = null;

            if (convertView == null) {
                view = LayoutInflater.from(ActRealnameVerify.this).inflate(R.layout.act_realname_verify_spinner_item, null);
            } else {
                view = convertView;
            }
            TextView name = (TextView) view.findViewById(R.id.tv_realname_verify_spinner_item_name);
            ImageView selectImage = (ImageView) view.findViewById(R.id.rb_realname_verify_spinner_item_select);
            name.setText(bankNames.get(arg0));

            // The first entry gets no tick icon; every other row shows it.
            if (arg0 == 0) {
                selectImage.setVisibility(View.INVISIBLE);
            } else {
                selectImage.setVisibility(View.VISIBLE);
            }

            return view;
        }
    };

    /**
     * Must run after setContentView, since every findViewById here reads the act_realname_verify
     * layout.
     */
    public void initViews() {

        loadingDialog = new LoadingProgressDialog(this, "验证中....");
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        provinceNames = new ArrayList<String>();
        provinceIds = new ArrayList<String>();
        cityNames = new ArrayList<List<String>>();
        districtNames = new ArrayList<List<List<String>>>();
        regionIds = new ArrayList<List<List<String>>>();

        phoneEdit = (EditText) findViewById(R.id.et_realname_verify_phone);
        nameEdit = (EditText) findViewById(R.id.et_realname_verify_name);
        idCardEdit = (EditText) findViewById(R.id.et_realname_verify_idcard);
        bankBranchEdit = (EditText) findViewById(R.id.ed_realname_verify_bank_branch);
        bankCardEdit = (EditText) findViewById(R.id.ed_realname_verify_bank_cardid);
        bankSpinner = (Spinner) findViewById(R.id.si_realname_verify_bank_name);
        bankAddressView = (TextView) findViewById(R.id.tv_realname_verify_bank_address);
        // The resource array order fixes the spinner positions used by the adapter and listener.
        String[] names = this.getResources().getStringArray(R.array.banknames);
        for (String name : names) {
            bankNames.add(name);
        }
        bankSpinner.setAdapter(bankAdapter);
        bankSpinner.setOnItemSelectedListener(bankSpinnerListener);

        submitView = (ImageView) findViewById(R.id.iv_realname_verify_submit);

        findViewById(R.id.iv_realname_verify_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ActRealnameVerify.this.finish();
            }
        });

        submitView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                validateForm();
            }
        });

        bankAddressView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The area picker opens only after a bank is chosen; otherwise a toast asks for
                // the bank first.
                if (!"".equals(selectedBankName)) {
                    chooseArea(bankAddressView);
                } else {
                    ServerClient.showToast(getApplication(), "请选择开户银行");
                }
            }
        });

        // The stored ID number goes through XorCodec.decrypt, matching the XorCodec.encrypt used
        // when submitRealname saves it.
        savedIdNumber = XorCodec.decrypt(prefs.getString("idNumber", ""));
        savedFullName = prefs.getString("fullName", "");
        // When a name was saved by an earlier successful submit, both identity fields are filled
        // and disabled so only bank data can be edited.
        if (!"".equals(savedFullName) && savedFullName != null) {
            nameEdit.setText(savedFullName);
            idCardEdit.setText(savedIdNumber);
            nameEdit.setEnabled(false);
            idCardEdit.setEnabled(false);
        }

        areaPicker = new OptionsPickerView(this);
        // parseAreaJson must fill the four area lists before setPicker hands them to the picker.
        parseAreaJson(AssetUtils.readAssetAsString(this,"province_data.json"));
        areaPicker.setPicker(provinceNames, cityNames, districtNames, true);
        areaPicker.setTitle("选择地址");
        areaPicker.setCyclic(false, false, false);
        areaPicker.setSelectOptions(0, 0, 0);
        areaPicker.setOnoptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @SuppressWarnings("unused")
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                // The three indices address provinceNames, cityNames and districtNames at the same
                // positions, and regionIds for the id.
                String tx = provinceNames.get(options1);
                selectedRegionId = regionIds.get(options1).get(option2).get(options3);
                // For these names the city level is dropped, so the label reads province-district
                // and selectedCity becomes empty; other provinces show province-city-district.
                if ("北京市".equals(tx) || "上海市".equals(tx) || "天津市".equals(tx) || "重庆市".equals(tx) || "澳门".equals(tx) || "香港".equals(tx)) {
                    selectedProvince = provinceNames.get(options1);
                    selectedCity = "";
                    selectedDistrict = districtNames.get(options1).get(option2).get(options3);
                    bankAddressView.setText("    "+selectedProvince + "-" + selectedDistrict);
                } else {
                    selectedProvince = provinceNames.get(options1);
                    selectedCity = cityNames.get(options1).get(option2);
                    // If the chosen city has no districts, selectedDistrict keeps its previous
                    // value rather than being cleared.
                    if (districtNames.get(options1).get(option2).size() > 0) {
                        selectedDistrict = districtNames.get(options1).get(option2).get(options3);
                    }
                    bankAddressView.setText("    "+selectedProvince + "-" + selectedCity + "-" + selectedDistrict);
                }
                Log.e("selectedId", "selectedId==" + selectedRegionId);
            }
        });
    }

    /**
     * Turns a flat JSON array of district rows into the nested picker lists. Rows must be ordered
     * so that all rows of one provinceId are consecutive and, within a province, rows of one
     * cityId are consecutive, because grouping only compares each row with its neighbour. A
     * JSONException stops parsing and leaves whatever was already added in the lists.
     */
    public void parseAreaJson(String data)
    {
        String provinceName;
        String cityName;
        String districtName;
        String provinceId;
        String cityId;
        String regionId;
        try {
            JSONArray array = new JSONArray(data);
            ArrayList<ArrayList<AreaItem>> options1Items2 = new ArrayList<ArrayList<AreaItem>>();
            ArrayList<AreaItem> options1Items = new ArrayList<AreaItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                provinceName = item.getString("provinceName");
                cityName = item.getString("cityName");
                districtName = item.getString("addrName");
                provinceId = item.getString("provinceId");
                cityId = item.getString("cityId");
                regionId = item.getString("regionId");
                // First pass: rows are grouped by provinceId into options1Items; a finished group
                // moves to options1Items2 when a row with a different provinceId arrives.
                if (options1Items2.size() == 0) {
                    if (options1Items.size() == 0) {
                        AreaItem areaItem = new AreaItem(provinceName, cityName, districtName, provinceId, cityId, regionId);
                        options1Items.add(areaItem);
                    } else {
                        String proviceId_left = options1Items.get(0).getProvinceId();
                        if (proviceId_left.equals(provinceId)) {
                            AreaItem areaItem = new AreaItem(provinceName, cityName, districtName, provinceId, cityId, regionId);
                            options1Items.add(areaItem);
                        } else {
                            options1Items2.add(options1Items);
                            options1Items = new ArrayList<AreaItem>();
                            options1Items.clear();
                            AreaItem areaItem = new AreaItem(provinceName, cityName, districtName, provinceId, cityId, regionId);
                            options1Items.add(areaItem);
                        }
                    }
                } else {
                    String proviceId_left = options1Items.get(0).getProvinceId();
                    if (proviceId_left.equals(provinceId)) {
                        AreaItem areaItem = new AreaItem(provinceName, cityName, districtName, provinceId, cityId, regionId);
                        options1Items.add(areaItem);
                        // After the first group has been stored, a group that runs to the final
                        // row is stored here, since no later row will trigger the switch.
                        if (array.length() - 1 == i) {
                            options1Items2.add(options1Items);
                        }
                    } else {
                        options1Items2.add(options1Items);
                        options1Items = new ArrayList<AreaItem>();
                        options1Items.clear();
                        AreaItem areaItem = new AreaItem(provinceName, cityName, districtName, provinceId, cityId, regionId);
                        options1Items.add(areaItem);
                    }
                }
            }
            // Second pass, one province group at a time: consecutive rows sharing a cityId form
            // one district list, and each city change closes the current district and id lists.
            for (int j = 0; j < options1Items2.size(); j++) {
                ArrayList<String> options2Items_01 = new ArrayList<String>();
                ArrayList<List<String>> options3Items_01 = new ArrayList<List<String>>();
                ArrayList<String> options3Items_01_01 = new ArrayList<String>();

                ArrayList<String> options1Items_id_01 = new ArrayList<String>();
                ArrayList<List<String>> options2Items_id = new ArrayList<List<String>>();
                ArrayList<AreaItem> thisItems = new ArrayList<>();

                for (int k = 0; k < options1Items2.get(j).size(); k++) {
                    thisItems.add(options1Items2.get(j).get(k));
                }

                for (int n = 0; n < thisItems.size(); n++) {//一个省的所有市区
                    AreaItem areaItem = thisItems.get(n);
                    // The row at n = 0 adds nothing itself; it only serves as the comparison base
                    // for the row at n = 1.
                    if (n > 0) {
                        String cityId_left = thisItems.get(n - 1).getCityId();
                        if (cityId_left.equals(areaItem.getCityId())) {//存放同一城市的区
                            options3Items_01_01.add(areaItem.getAddrName());
                            options1Items_id_01.add(areaItem.getRegionId());
                        } else {         //存放不同的城市的区列表
                            // Rows whose previous city name is empty are the municipality case:
                            // their districts keep accumulating into the same list instead of
                            // starting a new one per cityId.
                            String botName = thisItems.get(n - 1).getCityName();//直辖市的时候为“”
                            if (!("".equals(botName))) {
                                options3Items_01.add(options3Items_01_01);// 同一城市的所有的城市区域的集合，一市一集合
                                options3Items_01_01 = new ArrayList<String>();

                                options2Items_id.add(options1Items_id_01);
                                options1Items_id_01 = new ArrayList<>();
                            } else {
                                options3Items_01_01.add(areaItem.getAddrName());
                                options1Items_id_01.add(areaItem.getRegionId());
                            }
                            options2Items_01.add(thisItems.get(n).getCityName());
                        }
                        // At the last row of a province the open district and id lists are closed,
                        // so the province's final city gets its entry.
                        if (n == thisItems.size() - 1) {// 最后的一个城市区域集合
                            options3Items_01.add(options3Items_01_01);
                            options2Items_id.add(options1Items_id_01);
                        }
                    }
                }
                // Appended last so the four lists grow together and keep the same province index.
                provinceNames.add(thisItems.get(0).getProvinceName().toString());
                cityNames.add(options2Items_01);
                districtNames.add(options3Items_01);
                regionIds.add(options2Items_id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in a fixed order (name, ID number, card number, bank, area, branch) and only the
     * first failure is reported as a toast; submitRealname runs only when all pass.
     */
    public void validateForm() {
        submitView.setEnabled(true);

        fullNameInput = nameEdit.getText().toString().trim();
        if (!"".equals(fullNameInput) && fullNameInput != null) {

            idNumberInput = idCardEdit.getText().toString().trim();
            if (!"".equals(idNumberInput) && idNumberInput != null) {

                bankCardNumber = bankCardEdit.getText().toString().trim();
                if (bankCardNumber.equals("")) {
                    ServerClient.showToast(getApplication(), "请填写您的银行卡号");
                } else if (bankCardNumber.length() > 19 || bankCardNumber.length() < 12) {
                    ServerClient.showToast(getApplication(), "请输入正确的银行卡号");
                } else {
                    bankBranchName = bankBranchEdit.getText().toString().trim();
                    // An empty selectedProvince means the area picker has never reported a choice.
                    if ("".equals(selectedBankName)) {
                        ServerClient.showToast(getApplication(), "请选择开户银行");
                    } else if ("".equals(selectedProvince)) {
                        ServerClient.showToast(getApplication(), "请选择开户银行所在地区");
                    } else if (bankBranchName.equals("")) {
                        ServerClient.showToast(getApplication(), "请填写开户银行分行名称");
                    } else {
                        submitRealname();
                    }
                }
            } else {
                ServerClient.showToast(getApplication(), "请填写您的身份证号码");
            }
        } else {
            ServerClient.showToast(getApplication(), "请填写您的真实姓名");
        }

    }

    /**
     * Disabling the button first keeps a second tap from starting another request; every failure
     * path in onPostExecute enables it again and dismisses the dialog.
     */
    public void submitRealname() {
        submitView.setEnabled(false);
        loadingDialog.show();

        new AsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("tokenId", prefs.getString("tokenId", ""));
                map.put("fullName", fullNameInput);
                map.put("idType", 1);
                map.put("idNumber", idNumberInput);
                map.put("certifyMode", 0);

                map.put("name", selectedBankName);
                map.put("number", bankCardNumber);

                map.put("regionId", selectedRegionId);
                // Parts are joined with no separator; for a municipality selectedCity is empty, so
                // the value is province, district and branch name run together.
                map.put("subbranch", selectedProvince + selectedCity + selectedDistrict + bankBranchName);

                // Runs on the background thread; the returned string, sentinel or JSON body, goes
                // to onPostExecute unchanged.
                String result = HttpUtils.postJson(getApplication(),
                        "http://203.0.113.10:5050/uc/api?service_name=god.setRealNameAndBindCard", map);

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // These three strings are treated as a failed connection: the button comes back
                // and a retry toast shows without parsing anything.
                if ("network_not_available".equals(result) || "null".equals(result) || ("").equals(result)) {
                    submitView.setEnabled(true);
                    loadingDialog.dismiss();
                    ServerClient.showToast(getApplication(), "网络不给力，请稍后再试");
                } else {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        String resultCode = jsonObj.getString("result");
                        // Only the code 000000 counts as success; any other code shows the
                        // server's resultdesc and lets the user try again.
                        if ("000000".equals(resultCode)) {
                            String phone = jsonObj.getString("phone");
                            String userId = jsonObj.getString("godId");
                            String aliases = jsonObj.getString("aliases");
                            String fullName = jsonObj.getString("fullName");
                            String idNumber = jsonObj.getString("idNumber");
                            String bankCardNo = jsonObj.getString("bankCardNo");

                            // userId, phone, idNumber and bankCardNo pass through XorCodec.encrypt
                            // before storage, which is what lets initViews decrypt the ID number
                            // next time; commit writes synchronously before the broadcast.
                            prefs.edit().putString("userID", XorCodec.encrypt(userId)).putString("userPhone", XorCodec.encrypt(phone))
                                    .putString("photoURL", "").putString("fullName", fullName).putString("userAliases", aliases)
                                    .putString("idNumber", XorCodec.encrypt(idNumber)).putString("bankCardNo", XorCodec.encrypt(bankCardNo))
                                    .putString("isIDNumber", "1").commit();

                            // Other components can listen for action.user.realname.success; the
                            // main screen is then told through its static instance to show its
                            // home fragment before this screen closes.
                            Intent intent = new Intent();
                            intent.setAction("action.user.realname.success");
                            sendBroadcast(intent);
                            ActMainFragment.instance.showHomeFragment();
                            ActRealnameVerify.this.finish();
                        } else {
                            String resultStr = jsonObj.getString("resultdesc");
                            ServerClient.showToast(getApplication(), resultStr);
                            submitView.setEnabled(true);
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        submitView.setEnabled(true);
                        loadingDialog.dismiss();
                        ServerClient.showToast(getApplication(), "网络不给力，请稍后再试");
                    }
                }
            }
        }.execute();
    }

    /**
     * Hides the soft keyboard so it does not cover the picker; the picker is shown only when
     * isActive returns true.
     */
    public void chooseArea(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            areaPicker.show();
        }
    }

    /**
     * Sets the result code before super.finish so the caller receives it; the back button, the
     * back icon and a successful submit all pass through here.
     */
    @Override
    public void finish() {
        if (resultChanged) {
            setResult(188);
        } else {
            setResult(44);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_realname_verify);

        initViews();
    }
    @Override
    protected void onDestroy() {
        Log.d("RealnameVerify", "banknew");
        if (resultChanged) {
            setResult(188);
        } else {
            setResult(44);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("RealnameVerify", "banknew click back");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled on ACTION_DOWN and consumed, routing through finish so the result
            // code is set.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
