/*
 * Maps a score to a level whose bands double in size (level 0 below 1000, level 1 up to 1999,
 * level 2 up to 3999, and so on) and to a 0 to 5 rating within that band.
 */
package com.syrolia.chengchebao.helper;

public class ScoreHelper {
	
	public static float scoreToRating(int score){
		// E.g. 6003 is level 3 in the band 4000 to 8000, so the rating is 2003/4000*5, about 2.50.
		return (getLevel(score)==0)?(((float)score)/(Math.round(Math.pow(2,getLevel(score)))*1000))*5:(((float)(score-Math.round(Math.pow(2, (getLevel(score)-1)))*1000)))/((Math.round(Math.pow(2, getLevel(score)))*1000)-Math.round(Math.pow(2, getLevel(score)-1))*1000)*5;
		
	}
	
	public static long getLevelMaxScore(int score){
		return Math.round(Math.pow(2, getLevel(score)))*1000;
	}
	
	public static long getLevel(int score){
		return (score/1000==0?0:Math.round(Math.floor(log(score/1000, 2.0)))+1);
	}
	
	public static double log(double value, double base) {
		   return Math.log(value) / Math.log(base);
		}
	
	public static void main(String[] args) {
		System.out.println(getLevel(6003));
	}

}
