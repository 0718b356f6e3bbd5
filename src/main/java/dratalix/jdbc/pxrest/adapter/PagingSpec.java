/*
 * Builds paging settings from a column-style JSON options object and writes them back as JSON.
 * buildPagingConfig reads each '#…' key, storing blank text and negative numbers as null, and the
 * constructor hands the result, with an optional parent, to the PagingConfig base. writeJson
 * writes only values that are set and, when a parent is given, only those that differ from the
 * parent's. The path getters split the configured element names into '/'-separated segments.
 */
package dratalix.jdbc.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.PagingConfig;
import dratalix.autorestphoenix.api.core.PagingMode;

public class PagingSpec extends PagingConfig {

	public PagingSpec(PagingSpec cfg, JsonNode json) {
		super(cfg, buildPagingConfig(json));
	}
	
	public PagingSpec(PagingConfig.PagingSettings cfg) {
		super(null, cfg);
	}
	
	private static PagingSettings buildPagingConfig(JsonNode json) {
		PagingConfig.PagingSettings cfg = new PagingConfig.PagingSettings();
        // #maximumpagesize takes either a number or an element name. Digits set the maximum (a
        // negative number gives null); anything else, including an absent key, is stored as
        // pageSizeElement, e.g. "count" sets pageSizeElement to "count".
        String mps = JsonNodes.getText(json, "#maximumpagesize");
        Integer mpsI = parseInteger(mps);
        if (mpsI == null) {
        	cfg.pageSizeElement = mps;
        } else {
        	cfg.maximumPageSize = (mpsI < 0 ? null : mpsI);
        }
        String son = JsonNodes.getText(json, "#pagesizeelement");
        // A non-empty #pagesizeelement overrides any element name taken from #maximumpagesize.
        if (! Strings.isEmpty(son)) {
        	cfg.pageSizeElement = son;
        }
        
		Integer i = JsonNodes.getInteger(json, "#firstpagenumber");
        // A negative page or row number is treated as unset and stored as null.
        cfg.firstPageNumber = (i == null || i < 0 ? null : i);
        i = JsonNodes.getInteger(json, "#firstrownumber");
        cfg.firstRowNumber = (i == null || i < 0 ? null : i);
        
        String t = JsonNodes.getText(json, "#pagesizeparameter");
        // Empty text is stored as null, so writeJson skips it.
        cfg.pageSizeParameter = (Strings.isEmpty(t) ? null : t);
        t = JsonNodes.getText(json, "#rowoffsetparameter");
        cfg.rowOffsetParameter = (Strings.isEmpty(t) ? null : t);
        t = JsonNodes.getText(json, "#pagenumberparameter");
        cfg.pageNumberParameter = (Strings.isEmpty(t) ? null : t);
        t = JsonNodes.getText(json, "#nextpageparameter");
        cfg.nextPageParameter = (Strings.isEmpty(t) ? null : t);
        
        t = JsonNodes.getText(json, "#totalrowselement");
        cfg.totalRowsElement = (Strings.isEmpty(t) ? null : t);
        t = JsonNodes.getText(json, "#nextpageelement");
        cfg.nextPageElement = (Strings.isEmpty(t) ? null : t);
        t = JsonNodes.getText(json, "#hasmoreelement");
        cfg.hasMoreElement = (Strings.isEmpty(t) ? null : t);
        t = JsonNodes.getText(json, "#fieldlistparameter");
        cfg.fieldListParameter = (Strings.isEmpty(t) ? null : t);
		return cfg;
	}
	
	/**
	 * Accepts an optional leading '-' followed only by ASCII digits, e.g. "-25" gives -25 and
	 * "25px" gives null, which sends the caller down the element-name branch.
	 */
	private static Integer parseInteger(String value) {
		if (value == null ) return null;
		int ret = 0;
		boolean neg = value.startsWith("-");
		for (int i = (neg ? 1 : 0); i < value.length(); i++) {
			char c = value.charAt(i);
			if (c <'0' || c > '9') {
				return null;
			}
			ret *= 10;
			ret += c - '0';
		}
		return neg ? -ret : ret;
	}
	
    public void writeJson(ObjectNode json, PagingSpec parentPaging) {
    	// Nothing is written when paging is off, meaning the mode is null or NONE.
    	if (mode == null || mode == PagingMode.NONE) return; 
        // Without a parent, every set value is written, with zero numbers and null strings
        // counting as unset. With a parent, a value is written only when it also differs from the
        // parent's, so the output holds only overrides.
        if (parentPaging == null) {
        	if (maximumPageSize != 0) {
                json.put("#maximumPageSize", maximumPageSize);
        	}
        	if (firstPageNumber != 0) {
        		json.put("#firstPageNumber", firstPageNumber);
        	}
        	if (firstRowNumber != 0) {
        		json.put("#firstRowNumber", firstRowNumber);
        	}
        	if (pageSizeParameter != null) {
        		json.put("#pageSizeParameter", pageSizeParameter);
        	}
        	if (rowOffsetParameter != null) {
        		json.put("#rowOffsetParameter", rowOffsetParameter);
        	}
        	if (pageNumberParameter != null) {
        		json.put("#pageNumberParameter", pageNumberParameter);
        	}
        	if (nextPageParameter != null) {
        		json.put("#nextPageParameter", nextPageParameter);
        	}
        	if (pageSizeElement != null) {
        		json.put("#pageSizeElement", pageSizeElement);
        	}
        	if (totalRowsElement != null) {
        		json.put("#totalRowsElement", totalRowsElement);
        	}
        	if (nextPageElement != null) {
        		json.put("#nextPageElement", nextPageElement);
        	}
        	if (hasMoreElement != null) {
        		json.put("#hasMoreElement", hasMoreElement);
        	}
        	if (fieldListParameter != null) {
        		json.put("#fieldListParameter", fieldListParameter);
        	}
        } else {
	    	if (maximumPageSize != 0 && parentPaging.maximumPageSize != maximumPageSize) {
	    		json.put("#maximumPageSize", maximumPageSize);
	    	}
        	if (firstPageNumber != 0 && parentPaging.firstPageNumber != firstPageNumber) {
        		json.put("#firstPageNumber", firstPageNumber);
        	}
        	if (firstRowNumber != 0 && parentPaging.firstRowNumber != firstRowNumber) {
        		json.put("#firstRowNumber", firstRowNumber);
        	}
	    	if (pageSizeParameter != null && differs(parentPaging.pageSizeParameter, pageSizeParameter)) {
	    		json.put("#pageSizeParameter", pageSizeParameter);
	    	}
	    	if (rowOffsetParameter != null && differs(parentPaging.rowOffsetParameter, rowOffsetParameter)) {
	    		json.put("#rowOffsetParameter", rowOffsetParameter);
	    	}
	    	if (pageNumberParameter != null && differs(parentPaging.pageNumberParameter, pageNumberParameter)) {
	    		json.put("#pageNumberParameter", pageNumberParameter);
	    	}
	    	if (nextPageParameter != null && differs(parentPaging.nextPageParameter, nextPageParameter)) {
	    		json.put("#nextPageParameter", nextPageParameter);
	    	}
	    	if (pageSizeElement != null && differs(parentPaging.pageSizeElement, pageSizeElement)) {
	    		json.put("#pageSizeElement", pageSizeElement);
	    	}
	    	if (totalRowsElement != null && differs(parentPaging.totalRowsElement, totalRowsElement)) {
	    		json.put("#totalRowsElement", totalRowsElement);
	    	}
	    	if (nextPageElement != null && differs(parentPaging.nextPageElement, nextPageElement)) {
	    		json.put("#nextPageElement", nextPageElement);
	    	}
	    	if (hasMoreElement != null && differs(parentPaging.hasMoreElement, hasMoreElement)) {
	    		json.put("#hasMoreElement", hasMoreElement);
	    	}
	    	if (fieldListParameter != null && differs(parentPaging.fieldListParameter, fieldListParameter)) {
	    		json.put("#fieldListParameter", fieldListParameter);
	    	}
        }
    }

	/**
	 * The path segments of the "has more" element, e.g. "meta/more" gives [meta, more]; null when
	 * it is not set. The next three do the same for the next-page, page-size and total-rows
	 * elements, which the token scanner picks out of each page.
	 */
	public String[] getListPath() {
		return segments(getHasMoreElement());
	}

	public String[] getPropertyPath() {
		return segments(getNextPageElement());
	}

	public String[] getOffsetPath() {
		return segments(getPageSizeElement());
	}

	public String[] getPositionPath() {
		return segments(getTotalRowsElement());
	}

	/**
	 * A blank path gives null rather than an array.
	 */
	private static String[] segments(String path) {
		return Strings.isBlank(path) ? null : Strings.split(Strings.trim(path, '/'), '/');
	}

	/**
	 * Null-safe inequality: two nulls count as equal and a single null differs, e.g. differs(null,
	 * "p") is true and differs("p", "p") is false.
	 */
	private static boolean differs(Object a, Object b) {
		if (a == null || b == null) {
			return a != b;
		}
		return ! a.equals(b);
	}
}
