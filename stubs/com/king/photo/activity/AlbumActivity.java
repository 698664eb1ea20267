// Stand-in for the photo album library: lists the pictures in DCIM and Pictures, lets the user
// tick up to PublicWay.num of them and returns their paths (extra "paths").
package com.king.photo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.photo.util.PublicWay;

import java.io.File;
import java.util.ArrayList;

public class AlbumActivity extends Activity {
	public ListView list;
	private ArrayList<String> pictures = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		find(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		find(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		final int textColor = color(PublicWay.colortext, Color.BLACK);
		list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, pictures) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextColor(textColor);
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (list.getCheckedItemCount() > PublicWay.num) {
					list.setItemChecked(position, false);
					Toast.makeText(AlbumActivity.this, "最多选择" + PublicWay.num + "张图片", Toast.LENGTH_SHORT).show();
				}
			}
		});
		Button done = new Button(this);
		done.setText("完成");
		done.setTextColor(textColor);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> paths = new ArrayList<String>();
				SparseBooleanArray checked = list.getCheckedItemPositions();
				for (int i = 0; i < pictures.size(); i++) {
					if (checked.get(i)) {
						paths.add(pictures.get(i));
					}
				}
				setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(color(PublicWay.colorback, Color.WHITE));
		layout.addView(done);
		layout.addView(list, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(layout);
	}

	private static int color(String value, int fallback) {
		try {
			return Color.parseColor(value);
		} catch (Exception e) {
			return fallback;
		}
	}

	private void find(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				find(f);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				pictures.add(f.getAbsolutePath());
			}
		}
	}
}
