/*
 * Extends Vector with synchronized helpers that add whole arrays, insert by string order, move,
 * trim, pad and copy out elements, each holding the vector's lock across all its steps.
 */
package weltavia.conference;

import java.lang.reflect.Array;
import java.util.Vector;

/**Vector with synchronized bulk addition of Object[], plus utility methods */
public class MyVector extends Vector{
public MyVector(){}public MyVector(Object[]elems){addElements(elems);}
public final synchronized void addElements(Object[]elems){for(int i=0;i<elems.length;i++)addElement(elems[i]);}
public final synchronized void addIf(boolean cond,Object obj){if(cond)add(obj);}
/**
 * Inserts before the first element whose toString() is not smaller, so equal strings go ahead of
 * existing ones; inserting "b" into [a,b,c] returns 1.
 */
public final synchronized int insertSorted(Object obj){
	int i=0;
	String s=obj.toString();
	for(int n=size();i<n;i++)
		if(s.compareTo(elementAt(i).toString())<=0)
			break;
	insertElementAt(obj,i);
	return i;
	}
/**
 * Clamps the target to 0..size-1: with 4 elements, moving index 1 by +5 lands at 3; an invalid
 * source index is returned unchanged.
 */
public final synchronized int moveElement(int iSrc,int count){
	int iDst=iSrc;
	int n=size();
	if(iSrc>=0&&iSrc<n&&n>0){
		iDst=Math.min(n-1,Math.max(0,iSrc+count));
		Object obj=elementAt(iSrc);
		removeElementAt(iSrc);
		insertElementAt(obj,iDst);}
	return iDst;}
public final synchronized int removeLast(){setSize(Math.max(0,size()-1));return size();}
public final synchronized Object[] fillArray(Object[]arr){
	int n=size();
	for(int i=0;i<n;i++)arr[i]=elementAt(i);
	return arr;}
public final synchronized Object[] toTypedArray(Class cl){return fillArray((Object[])Array.newInstance(cl,size()));}
public final synchronized void putAt(Object obj,int i){if(i>=size())setSize(i+1);setElementAt(obj,i);}
public final synchronized String[] getStrings(){
	String[]rslt=new String[size()];
	for(int i=0;i<rslt.length;i++)rslt[i]=elementAt(i).toString();
	return rslt;}
}
