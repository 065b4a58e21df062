/*
 * Hosts the OCR screen: it reads the launch extras (view mode, server site, a JSON settings array
 * and a currency list), loads them into the shared static OcrData, switches the app locale to
 * match the requested language, and then shows either the camera or the gallery fragment in
 * frame_main. Settings parsing has to run before the locale step, because the language comes from
 * the parsed data. Other code can take over the back key through setBackListener. Each launch logs
 * the internal OCR directory, and destroying the activity deletes files under that directory.
 */
package melrorix.sowon.com.melrorix_srs_ocr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.AbstractMap;

import org.json.JSONArray;
import org.json.JSONObject;

import camera.CameraFragment;

import files.FileUtils;

import locale.LocaleHelper;

import model.CodeList;
import model.OcrData;

import melrorix.sowon.com.melrorix_srs_ocr.fragment.GalleryFragment;

/**
 * @usage Main Activity Class
 */

public class Main_activity extends AppCompatActivity {

    /**
     * Static, so it is shared with other classes and outlives this activity; parseJsonParams
     * writes into it on every launch, and code entries from earlier launches stay in its map
     * unless a later entry with the same code replaces them.
     */
    public static OcrData ocrData = new OcrData();  // 설정값 DATA

    /**
     * Public and static so other classes can read the server site given at launch; onCreate turns
     * a missing extra into an empty string, never null.
     */
    public static String serverSite = "";   // 서버사이트
    /**
     * Holds the VIEW_MODE_KEY extra; onCreate only adds a fragment for "CAMERA_MODE" or
     * "GALLERY_MODE".
     */
    public static String viewMode;          // 뷰모드

    /**
     * Holds at most one listener; while it is set, it receives back presses instead of the default
     * handling.
     */
    private BackPressListener backListener;

    private String defaultJson = "{\"success\":\"true\",\n"+
            " \"message\":\"\",\n"+
            " \"data\":{\"dateFormat\":\"yyyy-MM-dd\",\n"+
            "         \"language\":\"ko\",\n"+
            "         \"currencyCode\":\"KRW\",\n"+
            "         \"isOCR\":\"true\",\n"+

            "         \"codeList\":[{\"code\":\"CNY\",\"label\":\"[CNY] 중국, 위안\"},\n"+
            "                     {\"code\":\"EUR\",\"label\":\"[EUR] 유럽연합, 유로\"},\n"+
            "                     {\"code\":\"JPY\",\"label\":\"[JPY] 일본, 엔\"},\n"+
            "                     {\"code\":\"KRW\",\"label\":\"[KRW] 대한민국, 원\"},\n"+
            "                     {\"code\":\"THB\",\"label\":\"[THB] 태국, 바트\"},\n"+
            "                     {\"code\":\"USD\",\"label\":\"[USD] 미국, 달러\"},\n"+
            "                     {\"code\":\"AED\",\"label\":\"[AED] 아랍 에미리트 연합, 디르함\"},\n"+
            "                     {\"code\":\"AUD\",\"label\":\"[AUD] 호주, 달러\"},\n"+
            "                     {\"code\":\"BDT\",\"label\":\"[BDT] 방글라데시, 타카\"},\n"+
            "                     {\"code\":\"BHD\",\"label\":\"[BHD] 바레인, 디나르\"},\n"+
            "                     {\"code\":\"BND\",\"label\":\"[BND] 브루나이 다루살람, 달러\"},\n"+
            "                     {\"code\":\"BRL\",\"label\":\"[BRL] 브라질, 레알\"},\n"+
            "                     {\"code\":\"CAD\",\"label\":\"[CAD] 캐나다, 달러\"},\n"+
            "                     {\"code\":\"CHF\",\"label\":\"[CHF] 스위스, 프랑\"},\n"+
            "                     {\"code\":\"CZK\",\"label\":\"[CZK] 체코 공화국, Czech Koruna\"},\n"+
            "                     {\"code\":\"DKK\",\"label\":\"[DKK] 덴마크, 크로네\"},\n"+
            "                     {\"code\":\"EGP\",\"label\":\"[EGP] 이집트, 파운드\"},\n"+
            "                     {\"code\":\"GBP\",\"label\":\"[GBP] 영국, 파운드\"},\n"+
            "                     {\"code\":\"HKD\",\"label\":\"[HKD] 홍콩, 달러\"},\n"+
            "                     {\"code\":\"HUF\",\"label\":\"[HUF] 헝가리, Forint\"},\n"+
            "                     {\"code\":\"IDR\",\"label\":\"[IDR] 인도네시아, 루피아\"},\n"+
            "                     {\"code\":\"ILS\",\"label\":\"[ILS] 이스라엘, New Israeli Sheqel\"},\n"+
            "                     {\"code\":\"INR\",\"label\":\"[INR] 인도, 루피\"},\n"+
            "                     {\"code\":\"JOD\",\"label\":\"[JOD] 요르단, Jordanian Dinar\"},\n"+
            "                     {\"code\":\"KWD\",\"label\":\"[KWD] 쿠웨이트, 디나르\"},\n"+
            "                     {\"code\":\"MXN\",\"label\":\"[MXN] 멕시코, 페소\"},\n"+
            "                     {\"code\":\"NOK\",\"label\":\"[NOK] 노르웨이, 크로네\"},\n"+
            "                     {\"code\":\"NZD\",\"label\":\"[NZD] 뉴질랜드, 달러\"},\n"+
            "                     {\"code\":\"PHP\",\"label\":\"[PHP] 필리핀, 페소\"},\n"+
            "                     {\"code\":\"PKR\",\"label\":\"[PKR] 파키스탄, 루피\"},\n"+
            "                     {\"code\":\"PLN\",\"label\":\"[PLN] 폴란드, Zloty\"},\n"+
            "                     {\"code\":\"QAR\",\"label\":\"[QAR] 카타르, Qatari Rial\"},\n"+
            "                     {\"code\":\"RUB\",\"label\":\"[RUB] 러시아 연방, Russian Ruble\"},\n"+
            "                     {\"code\":\"SEK\",\"label\":\"[SEK] 스웨덴, 크로네\"},\n"+
            "                     {\"code\":\"SGD\",\"label\":\"[SGD] 싱가폴, 달러\"},\n"+
            "                     {\"code\":\"TWD\",\"label\":\"[TWD] 대만, 달러\"},\n"+
            "                     {\"code\":\"VND\",\"label\":\"[VND] 베트남, Dong\"}]\n"+
            "             }\n"+
            "}\n";

    /**
     * Two-letter code chosen in onCreate; both branches there overwrite this default.
     */
    private String language= "ko"; // 설정 된 언어

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction fragmentTransaction;

        setContentView(R.layout.activity_main_melrorix);
        Intent intent = getIntent();
        viewMode = intent.getStringExtra("VIEW_MODE_KEY");    // 'CAMERA_MODE' or 'GALLERY_MODE'

        serverSite = intent.getStringExtra("SERVER_SITE");

        if(serverSite == null) {                              // missing extra falls back to empty
            serverSite = "";
        }

        // Get Param
        String strJson = intent.getStringExtra("JSON_PARAMS");
        // Must run before the language step below, which reads the language from ocrData; missing
        // or malformed JSON is only logged, and fields already set before the error keep their
        // values.
        parseJsonParams(strJson);

        // Set Language
        if(ocrData.getLanguage().equals("")) {
            // An empty language falls back to English, because "LANG_US" maps to "en".
            language = toLangCode("LANG_US");
        } else {
            language = toLangCode(ocrData.getLanguage());
        }

        // If the stored locale differs, it is changed, and recreate() schedules a rebuild while
        // this pass still goes on to add a fragment; the rebuilt onCreate compares again. Example:
        // "LANG_JAPAN" gives "ja", so with a stored "ko" the locale is set to "ja".
        if(!LocaleHelper.getLanguage(this).equals(language)) {
            LocaleHelper.setLocale(this, language);
            recreate();
        }

        // 화면 처리
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Any other view mode adds no fragment and leaves frame_main empty.
        if(viewMode.equals("CAMERA_MODE")) {
            viewMode = "CAMERA_MODE";
            CameraFragment cameraFragment = new CameraFragment();
            fragmentTransaction.replace(R.id.frame_main, cameraFragment);
            fragmentTransaction.commit();
        } else if( viewMode.equals("GALLERY_MODE") ) {
            viewMode = "GALLERY_MODE";
            GalleryFragment pickFromGalleryFragment = new GalleryFragment();
            fragmentTransaction.replace(R.id.frame_main, pickFromGalleryFragment);
            fragmentTransaction.commit();
        }

        // Read after the fragment is committed; getStringArrayListExtra gives null when the extra
        // is absent, and that null is passed on.
        ocrData.setNoneDotCurrencyList(intent.getStringArrayListExtra("noneDotCurrencyList"));

        // Logs what is left in the same OCR directory that onDestroy clears.
        logFileList(getFilesDir().getAbsolutePath() + "/" + "OCR" + "/");

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /* temp 파일 삭제*/
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Same path that logFileList reads in onCreate; a failure while deleting is printed
            // and otherwise ignored, so destruction still completes.
            String globalPath =  getFilesDir().getAbsolutePath() + "/" + "OCR" + "/";

            FileUtils.deleteFiles(globalPath);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // back key
    @Override
    public void onBackPressed() {
        Log.i("OCR LIB","back Pressed");

        // 백키 처리 시 리스너에 전달하기 위한 로직
        Log.i("OCR LIB","back Pressed 1");
        // A listener fully replaces the default back handling, so the activity stays open unless
        // the listener closes it.
        if(backListener != null) {
            Log.i("OCR LIB","back Pressed2");
            backListener.handleBack();    // notify listener
        } else {
            Log.i("OCR LIB","back Pressed 3");
            super.onBackPressed();     // close this activity
        }
    }

    /**
     * Replaces any previous listener; passing null restores the default back behaviour.
     */
    public void setBackListener(BackPressListener backListener) {
        this.backListener = backListener;
    }

    // back event listener
    public interface BackPressListener {
        void handleBack();
    }

    /**
     * Expects a JSON array of objects. Each object has success, message and purposeUse at the top
     * level, plus a data object holding dateFormat, language, currencyCode, isOCR and a codeList
     * array of {code, label} items. Each element overwrites the scalar settings in ocrData, so
     * when there are several elements the last one wins. A null or non-array string, or any
     * missing key, throws and is caught below.
     */
    private void parseJsonParams(String strJson){
        try {
            JSONArray jsonArray = new JSONArray(strJson);
            JSONObject oneObject;

            CodeList codeList;

            for (int i = 0; i < jsonArray.length(); ++i) {
                oneObject = jsonArray.getJSONObject(i);
                ocrData.setSuccess(oneObject.getString("success"));
                ocrData.setMessage(oneObject.getString("message"));

                JSONObject jsonData = oneObject.getJSONObject("data");
                ocrData.setDateFormat(jsonData.getString("dateFormat"));
                ocrData.setLanguage(jsonData.getString("language"));
                ocrData.setCurrencyCode(jsonData.getString("currencyCode"));
                ocrData.setIsOCR(jsonData.getString("isOCR"));
                // purposeUse is read from the outer object, not from data.
                ocrData.setPurposeUse(oneObject.getString("purposeUse"));

                JSONArray codeArray = jsonData.getJSONArray("codeList");

                Log.i("OCR LIB","1111111111");
                AbstractMap<String,CodeList> codeMap = ocrData.getCodeMap();
                Log.i("OCR LIB","22222222");
                Log.i("OCR LIB",codeArray.toString());
                for(int j=0;j<codeArray.length();j++) {
                    codeList = new CodeList();
                    codeList.setM_code(((JSONObject)codeArray.get(j)).getString("code"));
                    codeList.setM_label(((JSONObject)codeArray.get(j)).getString("label"));
                    Log.i("OCR LIB","    codeList.getM_code(), = "+codeList.getM_code());
                    Log.i("OCR LIB","    codeList, = "+codeList);

                    // A repeated code replaces the earlier entry; for example, two "USD" items
                    // leave only the second label.
                    codeMap.put(codeList.getM_code(),codeList);
                }
                Log.i("OCR LIB","hsCodeList");
                Log.i("OCR LIB",codeMap.toString());
            }
        } catch (Exception e){
            Log.i("OCR LIB","JSON PARSE ERROR!!");
            Log.i("OCR LIB",e.getMessage());
        }


    }

    /**
     * Maps LANG_KOREA to ko, LANG_US to en, LANG_CHINESE to zh and LANG_JAPAN to ja; any other
     * string yields "ko", even a plain code such as "en".
     */
    public String toLangCode(String lang) {
        String ret = "ko";
        switch(lang) {
            case "LANG_KOREA":
                ret = "ko";
                break;
            case "LANG_US":
                ret = "en";
                break;
            case "LANG_CHINESE":
                ret = "zh";
                break;
            case "LANG_JAPAN":
                ret = "ja";
                break;
            default:
                ret = "ko";
                break;
        }
        return ret;
    }

    /**
     * Logs each file and subdirectory directly inside strPath at error level without descending
     * further; a missing path or a plain file logs nothing.
     */
    public static void logFileList(String strPath) {
        File dir = new File(strPath);

        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] fileList = dir.listFiles(); // dir 내부의 모든 파일과 하위 디렉토리색인

                for (File tempFile : fileList) {
                    Log.e("Main_activity", "tempFileListLog. file : " + tempFile.getAbsolutePath());
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleHelper.wrapContext is applied to the base context before onCreate runs, and again
        // on the rebuild after recreate().
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

}
