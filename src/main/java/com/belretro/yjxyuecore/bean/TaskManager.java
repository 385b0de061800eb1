/*
 * Static priority queue of Android Message tasks, shared by the whole process. makeTask packs a
 * type into what, a Bundle into obj and a weight into arg1. add files each message in a list kept
 * per weight, and get removes the oldest message of the highest weight that has any. weightList
 * holds each weight once, ordered from highest to lowest.
 */
package com.belretro.yjxyuecore.bean;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class TaskManager {
	private static Map<Integer, ArrayList<Message>> tasks = new HashMap<Integer, ArrayList<Message>>();
	private static ArrayList<Integer> weightList = new ArrayList<Integer>();

	public static Message makeTask(int taskType, Bundle bundle, int weight){
		Message task=Message.obtain();
		task.what=taskType;
        task.obj=bundle;
        task.arg1=weight;
		return task;
	 }
	    
	/**
	 * 添加任务
	 * @param task
	 */
	public static void add(Message task){
		ArrayList<Message> temMessages = tasks.get(task.arg1);
		if(temMessages == null){
			temMessages = new ArrayList<Message>();
		}
		temMessages.add(task);
		tasks.put(task.arg1, temMessages);
		// The index counts the weights that are higher than the new one. Example: with [5,3,1],
		// adding weight 2 gives index 2 and the list becomes [5,3,2,1]. A weight that is already
		// listed returns early.
		int index = 0;
		for(Integer weight : weightList){
			if(weight > task.arg1){
			index++;
			}else if(weight == task.arg1){
				return;
			}
		}
		weightList.add(index, task.arg1);
	}
	
	/**
	 * 获取任务
	 */
	public static Message get(){
		Message task = null;
		for(Integer weight : weightList){
			ArrayList<Message> temMessages = tasks.get(weight);
			if(temMessages != null && temMessages.size() > 0){
				task = temMessages.get(0);
				if(task != null){
					temMessages.remove(0);
					break;
				}
			}
		}
		return task;
	}
	
	public static int size(){
		int size = 0;
		ArrayList<Message> temMessages = null ;
		for(Integer key : tasks.keySet()){
			temMessages = tasks.get(key);
			if(temMessages != null && temMessages.size() > 0){
				size += temMessages.size();
			}
		}
		return size;
	}
}
