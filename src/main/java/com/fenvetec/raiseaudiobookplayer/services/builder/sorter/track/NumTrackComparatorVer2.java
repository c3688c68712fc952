/*
 * Orders tracks by URI so that numbered names sort by value rather than character by character.
 * compare splits both URIs on "/" and hands the first differing segment pair to
 * compareSplitStringVersion2. That method compares the digit runs extracted by
 * buildListOfSplitNumFromString one by one. It falls back to plain string order whenever digits
 * are missing, tied or unparseable.
 */
package com.fenvetec.raiseaudiobookplayer.services.builder.sorter.track;

import com.fenvetec.raiseaudiobookplayer.domain.Track;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class NumTrackComparatorVer2 implements Comparator<Track> {

    @Override
    public int compare(Track t1, Track t2) {
        String t1Uri = t1.getTrackUri();
        String t2Uri = t2.getTrackUri();

        String[] t1UriParts = t1Uri.split("/");
        String[] t2UriParts = t2Uri.split("/");

        int stopIndex = t1UriParts.length;
        for(int i=0; i < stopIndex; i++){
            // Matching leading folders are skipped, so "/b/2 x.mp3" against "/b/10 x.mp3" is
            // settled by the file names alone.
            if(!t1UriParts[i].equals(t2UriParts[i])) // If identical then don't worry about it
            {
                return compareSplitStringVersion2(t1UriParts[i], t2UriParts[i]);
            }
        }

        // If up to this point inconclusive, sort lexically
        return t1.getTrackUri().compareTo(t2.getTrackUri());
    }

    private int compareSplitStringVersion2(String string1, String string2){

        try {
            String string1Digits = string1.replaceAll("\\D+", "");
            String string2Digits = string2.replaceAll("\\D+", "");

            //In case no numbers in one or both
            if (string1Digits.length() == 0 || string2Digits.length() == 0)
                return string1.compareTo(string2);

            // When a name has two characters or fewer, all its digits are joined into one int, so
            // "9" against "10" gives 9 < 10. A digit string too long for an int throws and ends in
            // the lexical catch.
            if (string1.length() <= 2 || string2.length() <= 2) { // Short names compare by their whole number
                return Integer.compare(Integer.valueOf(string1Digits), Integer.valueOf(string2Digits));
            }

            // Longer names compare run by run: "Part 9.mp3" gives [9, 3] and "Part 10.mp3" gives
            // [10, 3], and 9 < 10 decides.
            List<BigInteger> string1NumList = buildListOfSplitNumFromString(string1);
            List<BigInteger> string2NumList = buildListOfSplitNumFromString(string2);

            int maxLoops = Math.max(string1NumList.size(), string2NumList.size());
            for (int i = 0; i < maxLoops; i++) {
                // When every shared run is equal, the name with more runs sorts first, e.g. [1, 2]
                // before [1].
                if (i >= string1NumList.size()) {
                    return 1;
                } else if (i >= string2NumList.size()) {
                    return -1;
                }
                if (!string1NumList.get(i).equals(string2NumList.get(i))) {
                    return string1NumList.get(i).compareTo(string2NumList.get(i));
                }else if(i == maxLoops - 1){
                    // If none differ by the end (decimals?) then compare lexically
                    return string1.compareTo(string2);
                }
                // Otherwise keep iterating
            }

            return string1.compareTo(string2);
        }catch(Exception e){
            // Of course if all else fails, lexical!
            return string1.compareTo(string2);
        }
    }

    /**
     * Collects each maximal run of consecutive digits as a BigInteger, in order. The caller only
     * passes strings longer than two characters, since chars[0] requires a non-empty string.
     */
    private List<BigInteger> buildListOfSplitNumFromString(String string){

        char[] chars = string.toCharArray();

        LinkedList<LinkedList<Character>> listOfNums = new LinkedList<>();
        LinkedList<Character> tmpList;

        // Step 1, get subarray groups of numbers
        if(Character.isDigit(chars[0])) {
            tmpList = new LinkedList<>();
            tmpList.add(chars[0]);
        }else{
            tmpList = null;
        }



        for(int index = 1; index < chars.length; index++){
            // A digit after a digit extends the open run, and a digit after a non-digit opens a
            // new one. Tracing "a12b3": '1' opens [1], '2' extends it, 'b' closes [1, 2], and '3'
            // opens [3].
            if(Character.isDigit(chars[index-1]) && Character.isDigit(chars[index])){
                if(tmpList==null)
                    tmpList = new LinkedList<>();
                tmpList.add(chars[index]);
            }
            if(Character.isDigit(chars[index-1]) && !Character.isDigit(chars[index])){
                listOfNums.add(tmpList);
                tmpList = null;
            }
            if(!Character.isDigit(chars[index-1]) && Character.isDigit(chars[index])){
                if(tmpList==null)
                    tmpList = new LinkedList<>();
                tmpList.add(chars[index]);
            }

            // A run still open at the last character is added here, so "a12b3" yields [12, 3]. A
            // run already closed at a non-digit leaves tmpList null and is not added twice.
            if(index == chars.length -1 && tmpList != null){ // In case ends with number
                listOfNums.add(tmpList);
            }
        }

        // Step2, build strings and big integers THEN return list
        LinkedList<BigInteger> result = new LinkedList<>();
        for(List<Character> list : listOfNums){
            StringBuilder numBuilder = new StringBuilder();
            for(Character c : list){
                numBuilder.append(c);
            }
            result.add(new BigInteger(numBuilder.toString()));
        }

        return result;
    }
}
