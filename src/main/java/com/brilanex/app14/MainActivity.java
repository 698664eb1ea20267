/*
 * Launcher screen: builds the first scene the same way CodingoneActivity does, then starts
 * localService alongside it.
 */
package com.brilanex.app14;

import android.content.Intent;
import android.os.Bundle;

import com.brilanex.mqq.CodingoneActivity;

// 启动Activity：显示首个场景并启动推送服务
public class MainActivity extends CodingoneActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, localService.class));
	}
}
