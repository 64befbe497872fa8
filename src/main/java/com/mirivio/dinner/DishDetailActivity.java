/*
 * Shows one dish from the Serializable "dish" map passed in the intent and lets the user add it to
 * the cart kept through DBMotherDishCart. initMembers runs before initWidgets, which reads the map
 * and loads the photo by putting Consts.SERVER in front of its img path. Adding increments the
 * dish under shop id "-1", closes the database, confirms with a toast and finishes the screen.
 */
package com.mirivio.dinner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirivio.dinner.db.DBMotherDishCart;
import com.mirivio.dinner.common.Consts;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class DishDetailActivity extends Activity
{
	private Map<String,String> mmDishInfo;
	private LinearLayout moLlBack;
	private ImageView moIvPhoto;
	private TextView moTvName;
	private TextView moTvPrice;
	private TextView moTvSold;
	private TextView moTvIntro;
	private Button moBtnAdd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dish_detail);
		initMembers();
		initWidgets();
		setEventListeners();
	}
	
	private void initMembers()
	{
		moLlBack = (LinearLayout)findViewById(R.id.dish_detail_ll_back);
		moIvPhoto = (ImageView)findViewById(R.id.dish_detail_iv_photo);
		moTvName = (TextView)findViewById(R.id.dish_detail_tv_name);
		moTvPrice = (TextView)findViewById(R.id.dish_detail_tv_price);
		moTvSold = (TextView)findViewById(R.id.dish_detail_tv_sold);
		moTvIntro = (TextView)findViewById(R.id.dish_detail_tv_intro);
		moBtnAdd = (Button)findViewById(R.id.dish_detail_btn_add);
		// The extra must be present, because initWidgets and OnAdd call get on this map without a
		// null check.
		mmDishInfo = (Map<String,String>)getIntent().getSerializableExtra("dish");
	}
	
	private void initWidgets()
	{
		ImageLoader.getInstance().displayImage(Consts.SERVER + mmDishInfo.get("img"), moIvPhoto);
		moTvName.setText(mmDishInfo.get("name"));
		// Values are joined as text, so a missing key shows as the word null, for example "￥null".
		moTvPrice.setText("￥" + mmDishInfo.get("price"));
		moTvSold.setText("已售" + mmDishInfo.get("sales") + "件");
		moTvIntro.setText(mmDishInfo.get("desc"));
	}
	
	private void setEventListeners()
	{
		moLlBack.setOnClickListener(new OnBack());
		moBtnAdd.setOnClickListener(new OnAdd());
	}
	
	private class OnBack implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed();
		}
	}
	
	private class OnAdd implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			DBMotherDishCart loDBCart = new DBMotherDishCart(DishDetailActivity.this);
			// Uses "-1" as the shop id, the same value DinnerApp.setMotherShop writes into the
			// mother shop's id.
			loDBCart.increaseDish(String.valueOf(-1), mmDishInfo.get("id"));
			// Closed right after the single update, so each tap opens and closes its own
			// DBMotherDishCart.
			loDBCart.close();
			Toast.makeText(DishDetailActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
