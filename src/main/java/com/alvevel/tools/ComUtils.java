/*
 * Android helper routines: a lookup map built from the country_code_list string array resource,
 * random strings drawn from a given alphabet, and restyling of a BottomNavigationBar's tabs. The
 * restyling reaches the bar's private tab container by reflection, then resizes each tab's
 * container, title and icon using dp values converted by DensityUtils. It only has an effect once
 * that container holds tab views. The methods share no state.
 */
package com.alvevel.tools;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.alvevel.bluetoothlock.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Random;

public class ComUtils {
  //初始化国家列表
  public static HashMap<String, String> initCountryList(Context context) {
    String[] countryList = context.getResources().getStringArray(R.array.country_code_list);
    String[] countryItem=null;
    HashMap<String,String> map=new HashMap<String, String>();

    for (String item:countryList) {
      // Each entry is split on a literal '*', which is escaped because split takes a regex. For
      // "A*B" the map stores B -> A. A later duplicate B overwrites the earlier one, and an entry
      // without '*' throws ArrayIndexOutOfBoundsException.
      countryItem = item.split("\\*");
      map.put(countryItem[1], countryItem[0]);
    }
    return  map;
  }

  //产生随机字符串的方法
  public static String getRandomString( int length,String str) {
    Random random=new Random();
    StringBuffer sb = new StringBuffer();
    for(int i=0;i<length;i++){
      // Each character is drawn uniformly and independently from str, so repeats are possible. An
      // empty str makes nextInt throw IllegalArgumentException, and length 0 returns an empty
      // string.
      int number=random.nextInt(str.length());
      sb.append(str.charAt(number));
    }
    return sb.toString();
  }


  public static void setBottomNavigationItem(Context context, BottomNavigationBar bar, int space, Integer imageSize, Integer textSize) {

    // getDeclaredFields lists only the fields declared on the runtime class itself. If that class
    // does not declare mTabContainer, nothing is changed.
    Field[] fields = bar.getClass().getDeclaredFields();
    for (Field f : fields) {
      f.setAccessible(true);

      if (f.getName().equals("mTabContainer")) { //找到属性名为mTabContainer的值
        LinearLayout mTabContainer = null;
        try {
          mTabContainer = (LinearLayout) f.get(bar);
          for (int i = 0; i < mTabContainer.getChildCount(); i++) {
            View child = mTabContainer.getChildAt(i);
            // Every tab gets a fixed height of 56 dp converted to pixels, whatever space,
            // imageSize or textSize are.
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) DensityUtils.dip2px(context, 56));//设置整个Item的高度
            FrameLayout container = child.findViewById(R.id.fixed_bottom_navigation_container);
            container.setLayoutParams(containerParams);
            container.setPadding((int) DensityUtils.dip2px(context, 12), (int) DensityUtils.dip2px(context, 0), (int) DensityUtils.dip2px(context, 12), (int) DensityUtils.dip2px(context, 0));//设置图片和文字的padding值


            TextView textView = child.findViewById(R.id.fixed_bottom_navigation_title); //获取到文字控件
            // textSize is unboxed here, so it must not be null even though it is an Integer.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);//设置文字size
            textView.setIncludeFontPadding(false); //缩小文字上下间距
            // The bottom padding is 20 - textSize - space / 2 in dp, using integer division. For
            // example, textSize 12 and space 8 give 20 - 12 - 4 = 4 dp.
            textView.setPadding(0, 0, 0, (int) DensityUtils.dip2px(context, 20-textSize - space / 2)); //调节文字位置，使其居中


            //修改图片宽高
            ImageView icon = child.findViewById(R.id.fixed_bottom_navigation_icon); //获取到图片控件
            // A null imageSize leaves the icon's size and margins untouched.
            if (imageSize != null) {
              FrameLayout.LayoutParams iconlPrams = new FrameLayout.LayoutParams((int) DensityUtils.dip2px(context, imageSize), (int) DensityUtils.dip2px(context, imageSize));//（宽,高）
              // The bottom margin passes space / 2 as raw pixels, with no dp conversion, unlike
              // the other sizes.
              iconlPrams.setMargins(0, 0, 0, space / 2);
              iconlPrams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; //图片位置居中
              icon.setLayoutParams(iconlPrams);
            }
          }
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
    }
  }


}
