/*
 * Collects AroundSupport entries for one top-level class, keyed by subclass code in categoryArray,
 * and renders them as styled text. buildDetails walks the subclasses in ascending key order, since
 * SparseArray keeps its keys sorted. Each subclass name appears as a black heading line, followed
 * by its titles.
 */
package com.dortavel.android.domain;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;

import java.util.List;

public class AroundSupportGroup {
	
	/**
	 * 名称
	 */
	public String typeName;
	
	/**
	 * 分类
	 */
	public int typeclass;
	
	/**
	 * 子分类
	 */
	public SparseArray<List<AroundSupport>> categoryArray;
	
	public AroundSupportGroup(int typeclass, String typeName){
		this.categoryArray = new SparseArray<List<AroundSupport>>();
		this.typeclass = typeclass;
		this.typeName = typeName;
	}
	
	@Override
	public String toString() {
		return typeName; 
	}
	
	/**
	 * For subclass keys 1 and 4 holding titles A, B and C, the result is "购物\nA、 B\n地铁\nC". The
	 * newline goes between groups only, never after the last one.
	 */
	public CharSequence buildDetails(){
		CharSequence result = "";
		
		for(int i = 0; i < categoryArray.size(); i ++){
			int key = categoryArray.keyAt(i);
			List<AroundSupport> list = categoryArray.valueAt(i);
			result = TextUtils.concat(result, this.buildSubclass(key));
			StringBuilder sb = new StringBuilder();
			for(AroundSupport as : list){
				if(sb.length() > 0) sb.append("、 ");
				sb.append(as.title);
			}
			if(i < categoryArray.size() - 1)
				sb.append('\n');
			
			result = TextUtils.concat(result, sb.toString());
		}
		
		return result;
	}
	
	/**
	 * The name and its trailing newline are wrapped in a black ForegroundColorSpan, which
	 * TextUtils.concat keeps in the combined text.
	 */
	private CharSequence buildSubclass(int type){
		String str = AroundSupport.subTypeMap.get(type) + "\n";
		SpannableString sp = new SpannableString(str);
		sp.setSpan(new ForegroundColorSpan(Color.BLACK), 0, str.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		return sp;
	}
}
