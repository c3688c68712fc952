/*
 * Sorts track lists in place, either purely by URI string or, in numSort, by folder depth first
 * and then numeric-aware order within each depth. Both methods clear and refill the caller's list.
 */
package com.fenvetec.raiseaudiobookplayer.services.builder.sorter.track;

import com.fenvetec.raiseaudiobookplayer.domain.Track;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class TrackSorter {

    private LexiTrackComparator lexiTrackComparator = new LexiTrackComparator();
    private NumTrackComparatorVer2 numTrackComparator = new NumTrackComparatorVer2();

    /**
     * Sorts an array copy, then writes the result back into the same list object.
     */
    public void lexiSort(List<Track> tracks){
        Track[] tracksArray = tracks.toArray(new Track[0]);

        Arrays.sort(tracksArray, lexiTrackComparator);

        tracks.clear();
        tracks.addAll(Arrays.asList(tracksArray)); // Sorted
    }

    public void numSort(List<Track> tracks){

        List<Track> resultList = new ArrayList<>();

        // Group tracks by folder depth
        TreeMap<Integer, ArrayList<Track>> numTrackMap= new TreeMap<>();
        for(Track t : tracks){
            // The key is the number of "/"-separated parts, e.g. "/a/b/1.mp3" gives 4 including
            // the empty leading part. The TreeMap iterates keys in ascending order, so shallower
            // tracks come first.
            int numSlashes = t.getTrackUri().split("/").length;
            if(numTrackMap.get(numSlashes) == null){
                ArrayList<Track> newList = new ArrayList<>();
                newList.add(t);
                numTrackMap.put(numSlashes, newList);
            }else{
                numTrackMap.get(numSlashes).add(t);
            }
        }

        // First sort each layer by numbers
        for(ArrayList<Track> list : numTrackMap.values()){
            // If the numeric sort throws for a group, that group is sorted by plain URI instead.
            try{
                Collections.sort(list, numTrackComparator);
            }catch (Exception e){
                Collections.sort(list, lexiTrackComparator);
            }
        }

        // Then combine in order of folder depth
        for(ArrayList<Track> list : numTrackMap.values()){
            resultList.addAll(list);
        }

        tracks.clear();
        tracks.addAll(resultList);
    }
}
