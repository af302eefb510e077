/*
 * Presents a list of Bean items from the launching Intent on a WheelView and returns the centred
 * choice to the caller. The type extra sets the result code: types 1 to 4 each set a result with
 * that same code and add the item's id and name to the original Intent. Any other type finishes
 * without setting a result, and cancel simply finishes.
 */
package com.fenbemex.goodmoney.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.fenbemex.goodmoney.PBModel.EasyMoneyBuffer;
import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.customView.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮列表选择界面
 */
public class WheelListActivity extends BaseActivity {

    WheelView wheelView;
    Button confirmButton;
    Button cancelButton;
    private List<EasyMoneyBuffer.Bean> items = new ArrayList<>();
    private int type = 0; //选择类型，作为返回的resultCode
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so items and type are set before the wheel is filled.
        readExtras();
        super.onCreate(savedInstanceState);
        // Requested before setContentView, which the no-title window feature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wheellist);

        wheelView=(WheelView) findViewById(R.id.wheel);
        confirmButton= (Button) findViewById(R.id.confirm_btn);
        cancelButton= (Button) findViewById(R.id.cancle_btn);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // If getCenterItem throws or returns something that is not a Bean, the exception is
               // printed and finish is skipped, so the screen stays open.
               try{
                   if (type == 1 ){
                       EasyMoneyBuffer.Bean province = (EasyMoneyBuffer.Bean)wheelView.getCenterItem();
                       // The returned data is the original Intent with id and name added, so the
                       // caller also gets back the list and type extras it sent.
                       setResult(1,getIntent().putExtra("id",province.getId()).putExtra("name",province.getName()));
                   }else if (type == 2 ){
                       EasyMoneyBuffer.Bean city = (EasyMoneyBuffer.Bean)wheelView.getCenterItem();
                       setResult(2,getIntent().putExtra("id",city.getId()).putExtra("name",city.getName()));
                   }else if (type == 3){
                       EasyMoneyBuffer.Bean district = (EasyMoneyBuffer.Bean)wheelView.getCenterItem();
                       setResult(3,getIntent().putExtra("id",district.getId()).putExtra("name",district.getName()));
                   }else if (type == 4){
                       EasyMoneyBuffer.Bean store = (EasyMoneyBuffer.Bean)wheelView.getCenterItem();
                       setResult(4,getIntent().putExtra("id",store.getId()).putExtra("name",store.getName()));
                   }
                   finish();
               }catch (Exception e){
                   e.printStackTrace();
               }
            }
        });

        for (int i=0;i<items.size();i++){
            // Each item is added with its name as the label and the Bean itself as the payload
            // that getCenterItem returns.
            wheelView.addItem(items.get(i).getName(),items.get(i));
        }
        // With one or two items the first item, index 0, is centred explicitly. With three or
        // more, the starting position is left to WheelView.
        if (items.size() > 0 && items.size() < 3){    //少于三项时默认选中第一项
            wheelView.setCenterItem(0);
        }
    }

    private void readExtras(){
        // The raw ArrayList cast lets the Serializable list extra be assigned to List<Bean>.
        items = (ArrayList) getIntent().getSerializableExtra("list");
        type = getIntent().getIntExtra("type",0);
    }
}
