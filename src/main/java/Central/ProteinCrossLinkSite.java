/*
 * Collapses results into unique protein cross-link sites. getUniqueSites builds one site per
 * Result, sorts them with SortProteinCrossLinkSite, merges neighbours whose toString text matches
 * so each site holds all of its results, and then sets each site's maxScore from those results.
 * Each site names both proteins by gene names and lists the protein positions that share the best
 * link position's chance, lower position first.
 */
package Central;

import FileHandler.PDBHandler;

import GUI.MessageWindow;

import Sorter.SortProteinCrossLinkSite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProteinCrossLinkSite{
	private String protein1, protein2, site1, site2;
	private int chance;
	/**
	 * Stays -1 until getUniqueSites calls setMaxScore.
	 */
	private double maxScore=-1;
	private ArrayList<Result> results;
	private boolean isSelected = false;
	private boolean isIntraProtein = false;
	private Set<Integer> positions1 = new HashSet<>();
	private Set<Integer> positions2 = new HashSet<>();
	
	private ProteinCrossLinkSite(Result result){
				
		
		
		int pep1 = result.getCandidate().getPeptide(true).getFrom();
		// One is taken off a positive start so that start plus the link position within the
		// peptide gives the protein position: start 10 and link position 3 give 9 + 3 = 12.
		if(pep1>0) pep1--;
		int pos1 = pep1 + result.getBestLinkPos().getIntPos1();
		
		
		int pep2 = result.getCandidate().getPeptide(false).getFrom();
		if(pep2>0) pep2--;
		int pos2 = pep2 + result.getBestLinkPos().getIntPos2();
		chance = result.getBestLinkPos().getChance();
		
		isIntraProtein  = result.getCandidate().isIntraProtein();
		
		// Only link positions with the same chance as the best one are kept; each side's positions
		// are then sorted and joined with "/", so {14, 12} becomes "12/14".
		for (LinkPositions linkPos: result.getLinkPosition()){
			if (linkPos.getChance() == chance){
				positions1.add(pep1 + linkPos.getIntPos1());
				positions2.add(pep2 + linkPos.getIntPos2());
			}
		}
		
		List<Integer> list = asSortedList(this.positions1);
		String position1 = list.get(0)+"";
		for ( int i = 1; i<list.size(); i++){
			position1 += "/"+list.get(i);
		}
		
		list = asSortedList(this.positions2);
		String position2 = list.get(0)+"";
		for ( int i = 1; i<list.size(); i++){
			position2 += "/"+list.get(i);
		}
			
		
						
		// Orientation follows the best positions only: the side with the lower best position
		// becomes protein1, and its site string moves with it.
		if (pos1 <= pos2){
			protein1 = result.getCandidate().getPeptide(true).getGeneNames();
			protein2 = result.getCandidate().getPeptide(false).getGeneNames();
			site1	 = position1;
			site2    = position2;
		}
		else{
			protein1 = result.getCandidate().getPeptide(false).getGeneNames();
			protein2 = result.getCandidate().getPeptide(true).getGeneNames();
			site1	 = position2;
			site2    = position1;
		}
		
		results = new ArrayList<Result>();
		results.add(result);
	}
	
	
	/**
	 * Copies into a new list because a HashSet keeps no order.
	 */
	private static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
		List<T> list = new ArrayList<T>(c);
		Collections.sort(list);
		return list;
	}
	/**
	 * Matches either orientation of the same two protein and site pairs; getUniqueSites compares
	 * toString text instead.
	 */
	public boolean equals(ProteinCrossLinkSite o){
		if ((protein1.equals(o.protein1) && site1.equals(o.site1) && protein2.equals(o.protein2) && site2.equals(o.site2)) ||
			(protein1.equals(o.protein2) && site1.equals(o.site2) && protein2.equals(o.protein1) && site2.equals(o.site1))){
			return true;
		}
		return false;
	}
	
	private void setMaxScore(){
		for (Result result : this.results){
			this.maxScore = Math.max(this.maxScore, result.getScore());
		}
	}
	
	public void setSelected(boolean select){
		this.isSelected = select;
	}
	
	public int getChance(){
		return this.chance;
	}
	
	public boolean getSelected(){
		return this.isSelected;
	}

	public double getMaxScore(){
		return this.maxScore;
	}
	
	public String getProtein1(){
		return this.protein1;
	}
	
	public String getProtein2(){
		return this.protein2;
	}
	
	public String getSite1(){
		return this.site1;
	}
	
	public String getSite2(){
		return this.site2;
	}
	
	public PDBHandler.LinkCombination getShortestDistance(){
		PDBHandler.LinkCombination link = null;
		for (Result res : this.results){
			PDBHandler.LinkCombination thisLink = res.getDistance();
			// Keeps the smallest distance among results that have one; stays null when none do.
			if (thisLink!=null && ((link == null) || (link.getDistance() > thisLink.getDistance()))){
				link = thisLink;
			}
		}
		return link;
	}
	
	public ArrayList<Result> getResults(){
		return this.results;
	}
	
	private void addSite(ArrayList<Result> results){
		this.results.addAll(results);
	}
	
	public int getFrequency(){
		return this.results.size();
	}
	
	public static ArrayList<ProteinCrossLinkSite> getUniqueSites(ArrayList<Result> resultArray){
		ArrayList<ProteinCrossLinkSite> uniqueSites = new ArrayList<ProteinCrossLinkSite>();
		if (resultArray.size() > 0){			

			for(Result result : resultArray){
				uniqueSites.add(new ProteinCrossLinkSite(result));
			}

			try{
				Collections.sort(uniqueSites, new SortProteinCrossLinkSite());
			}catch (Exception e){
				MessageWindow.showErrorDialog("Error when sorting Protein cross-linking sites", e);
			}

			// Walks backwards comparing each site with the one after it, so only adjacent equal
			// texts merge. With texts A, B, B: at index 1 the later B's results join the earlier B
			// and index 2 is removed, leaving A and a B with two results; A then differs from B
			// and stays.
			ProteinCrossLinkSite lastSite = Core.lastElement(uniqueSites);
			for(int i = uniqueSites.size()-2; i >= 0; i--){
				ProteinCrossLinkSite thisSite = uniqueSites.get(i);
				if (thisSite.toString().equals(lastSite.toString())){
					thisSite.addSite(lastSite.results);
					uniqueSites.set(i, thisSite);
					uniqueSites.remove(i+1);
				}
				lastSite = thisSite;
			}
			for (ProteinCrossLinkSite site : uniqueSites){
				site.setMaxScore();
			}
		}
		
		return uniqueSites;
	}
	
	@Override
	public String toString(){
		return  String.format("%s(%s) %s(%s)", this.protein1, this.site1, this.protein2, this.site2);
	}
	
	
	public boolean isIntraProtein(){
		return this.isIntraProtein;
	}
	
	public void setIntraProtein(boolean isIntraProtein){
		this.isIntraProtein = isIntraProtein;
	}
}
