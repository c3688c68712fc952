package com.fenvetec.raiseaudiobookplayer.services.builder.sorter.track;

import com.fenvetec.raiseaudiobookplayer.domain.Track;

import java.math.BigInteger;
import java.util.Comparator;

@Deprecated()
public class NumTrackComparatorVer1 implements Comparator<Track> {

    @Override
    public int compare(Track t1, Track t2) {
        String t1Uri = t1.getTrackUri();
        String t2Uri = t2.getTrackUri();

        String[] t1UriParts = t1Uri.split("/");
        String[] t2UriParts = t2Uri.split("/");

        if(t1UriParts.length != t2UriParts.length){ // If for some reason different sizes, go lexical
            return t1.getTrackUri().compareTo(t2.getTrackUri());
        }else{
            // Parts that are equal, or that differ in more than their digits, are passed over. The
            // scan then moves on to the next part.
            int stopIndex = t1UriParts.length;
            for(int i=0; i < stopIndex; i++){
                if(!t1UriParts[i].equals(t2UriParts[i])) // If identical then don't worry about it
                {
                    // Compare numerically only when the parts differ in their digits alone
                    if(t1UriParts[i].replaceAll("\\d+", "")
                            .equals(t2UriParts[i].replaceAll("\\d+", "")))
                    {
                        // Example: "ch2.mp3" and "ch10.mp3" both reduce to "ch.mp3", so 2 is
                        // compared with 10. BigInteger accepts digit strings of any length.
                        return uriParseToBigInteger(t1UriParts[i]).compareTo(uriParseToBigInteger(t2UriParts[i]));
                    }
                }
            }

            // If up to this point inconclusive, sort lexically
            return t1.getTrackUri().compareTo(t2.getTrackUri());
        }
    }

    private BigInteger uriParseToBigInteger(String uriString){
        // All digit runs are joined into one number, so "1-12" becomes 112.
        String numString = uriString.replaceAll("\\D+", "");
        if(numString.length()==0)
            return BigInteger.ZERO;
        return new BigInteger(numString);
    }
}
