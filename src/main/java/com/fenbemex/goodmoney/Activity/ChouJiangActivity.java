/*
 * Shows a grid of prize items: onCreate fills prizeList with ten default ChouJiangActivityBean
 * objects, then gives the list to a ChouJiangAdapter on the ngv_choujiang GridView.
 */
package com.fenbemex.goodmoney.Activity;

import android.os.Bundle;
import android.widget.GridView;

import com.fenbemex.goodmoney.R;
import com.fenbemex.goodmoney.adapter.ChouJiangAdapter;
import com.fenbemex.goodmoney.bean.ChouJiangActivityBean;

import java.util.ArrayList;

public class ChouJiangActivity extends BaseActivity {

    ArrayList<ChouJiangActivityBean> prizeList;

    private GridView prizeGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choujiang);
        // 先准备数据，再交给适配器
        initPrizeList();
        initGridView();


    }


    private void initPrizeList() {
        // Each call adds ten entries to the existing list, so the grid holds ten items after
        // onCreate.
        if(prizeList==null){
            prizeList=new ArrayList<>();
        }

        for (int i = 0; i < 10; i++) {
            prizeList.add(new ChouJiangActivityBean());
        }

    }

    private void initGridView(){
        prizeGrid= (GridView)findViewById(R.id.ngv_choujiang);
        prizeGrid.setAdapter(new ChouJiangAdapter(prizeList));
    }
}
