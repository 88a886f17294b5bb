/*
 * Reads a news XML stream into NewsItem objects. parse creates a pull parser with namespace
 * processing off, moves to the root element and calls parseItems, which reads one item through
 * readNews. readNews loops over the root's children: each known tag goes to a reader that returns
 * its text and leaves the parser on that tag's end tag, and unknown tags are skipped along with
 * their subtrees. The collected text and three lists then go into the NewsItem constructor. Parser
 * and I/O errors are thrown to the caller, and the stream is closed in every case.
 */
package com.garlerix.tattoocamNews;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsParser {
    // We don't use namespaces
    private static final String ns = null;

    
    /**
     * One news entry. A tag absent from the XML leaves its field null, while a tag with no text
     * gives the empty string that readText starts with. NewsDialog reads body, link, viewLink,
     * viewClickAction and topicImage.
     */
    public static class NewsItem {
    	public final String version;
    	public final String effect;
    	public final String maxVer;
    	public final String minVer;
    	public final String topicImage;
    	public final String body;
    	public final String viewLink;
    	public final String link;
    	public final String viewClickAction;
    	/**
    	 * These initial lists are replaced by the constructor's arguments, so each item holds the
    	 * lists readNews built; the fields are public and not final.
    	 */
    	public List<String> suggestApps = new ArrayList<String>();
    	public List<String> suggestAppIcons = new ArrayList<String>();
    	public List<String> suggestAppNames = new ArrayList<String>();
    	
    	private NewsItem(String _version, 
    			         String _effect, 
			             String _maxVer, 
			             String _minVer, 
			             String _topicImage, 
			             String _body,
			             String _viewLink, 
			             String _link, 
			             String _viewClickAction,
			             List<String> _suggestApps, 
			             List<String> _suggestAppIcons, 
			             List<String> _suggestAppNames) {
            version = _version;
            effect = _effect;
            maxVer = _maxVer;
            minVer = _minVer;
            topicImage = _topicImage;
            body = _body;
            viewLink = _viewLink;
            link = _link;
            viewClickAction = _viewClickAction;
            suggestApps = _suggestApps;
            suggestAppIcons = _suggestAppIcons;
            suggestAppNames = _suggestAppNames;
        }
    }
    
	/**
	 * Returns a list holding exactly one item, read from the root; nothing after the root's end
	 * tag is read.
	 */
	private List<NewsItem> parseItems(XmlPullParser parser) throws XmlPullParserException,IOException 
	{
		List<NewsItem> items = new ArrayList<NewsItem>();
		items.add(readNews(parser));

		return items;
	}
	
	//news: version, effect, maxver, minver, topicimg, body, viewlink, link, viewclickaction, suggestapps, suggestappicons, suggestappsname, suggestapp[1-4], suggestappicon[1-4]
	private NewsItem readNews(XmlPullParser parser) throws XmlPullParserException,IOException 
	{
		
		// parse's nextTag leaves the parser on the root start tag. A root not named news makes
		// require throw XmlPullParserException.
		parser.require(XmlPullParser.START_TAG,ns, "news");
		
			// A field stays null unless its tag appears, and a repeated tag keeps the last value.
			String version = null;
			String effect = null;
			String maxver = null;
			String minver = null;
			String topicimg = null;
			String body = null;
			String viewlink = null;
			String link = null;
			String viewclickaction = null;
			//List of suggested aps name and icon URL 
			List<String> suggestApps = new ArrayList<String>();
			List<String> suggestAppIcons = new ArrayList<String>();
			List<String> suggestAppNames = new ArrayList<String>();
			
			 // Each reader and skipTag stop on their own end tag, so the first END_TAG this loop
			 // meets is the one closing news. Text and other events that are not start tags
			 // between children are passed over by the check below.
			 while (parser.next() != XmlPullParser.END_TAG) {
			        //ignore text events
					if (parser.getEventType() != XmlPullParser.START_TAG)
			         continue;
					    // equals is case-sensitive, so a tag such as Version falls through to
					    // skipTag.
					    String name = parser.getName();
					   //try to assign (register) values in XML to application standard names
					    if(name.equals("version")) 
					       version = readVersion(parser);
					    else if(name.equals("effect"))
					    	effect = readEffect(parser);
					    else if(name.equals("maxver")) 
					    	maxver = readMaxVer(parser);
					    else if(name.equals("minver"))
					    	minver = readMinVer(parser);
					    else if(name.equals("topicimg")) 
					    	topicimg = readTopicImage(parser);
					    else if(name.equals("body"))
					    	body = readBody(parser);
					    else if(name.equals("viewlink")) 
					    	viewlink = readViewLink(parser);
					    else if(name.equals("link")) 
					    	link = readLink(parser);
					    else if(name.equals("viewclickaction")) 
					    	viewclickaction = readViewClickAction(parser);
					    
					    else if(name.equals("suggestapps")) 
					    {
					       // Every suggestapps tag adds one entry, in document order.
					       suggestApps.add(readSuggestApps(parser));
					    }
					    else if(name.equals("suggestappicons")) 
					    {
					    	suggestAppIcons.add(readSuggestAppIcons(parser));
					    }
					    
					    else if(name.equals("suggestappsname")) 
					    {
					    	suggestAppNames.add(readSuggestAppsName(parser));
					    }
					    
					    else if(name.equals("suggestapp1"))
					    {
					    	// The numbered tags share this list with suggestapps, so positions
					    	// follow document order and not the digit. suggestapp2 followed by
					    	// suggestapp1 gives [second text, first text], and a missing number
					    	// leaves no gap.
					    	suggestApps.add(readSuggestApp1(parser));
					    }
					    else if(name.equals("suggestapp2")) 
					    {
					    	suggestApps.add(readSuggestApp2(parser));
					    }
					    else if(name.equals("suggestapp3")) 
					    {
					    	suggestApps.add(readSuggestApp3(parser));
					    }
					    
					    else if(name.equals("suggestapp4")) 
					    {
					    	suggestApps.add(readSuggestApp4(parser));
					    }
					    	
					    else if(name.equals("suggestappicon1")) 
					    {
					    	suggestAppIcons.add(readSuggestAppIcon1(parser));
					    }
					    else if(name.equals("suggestappicon2")) 
					    {
					    	suggestAppIcons.add(readSuggestAppIcon2(parser));
					    }
					    else if(name.equals("suggestappicon3")) 
					    {
					    	suggestAppIcons.add(readSuggestAppIcon3(parser));
					    }
					    else if(name.equals("suggestappicon4")) 
					    {
					    	suggestAppIcons.add(readSuggestAppIcon4(parser));
					    }
					    
					    else
					    	// Skips tags this parser does not use
			              skipTag(parser);
			    }
			      return new NewsItem(version, effect, maxver, minver, topicimg, body, viewlink, link, viewclickaction, suggestApps, suggestAppIcons, suggestAppNames);
	}
	//version : Text 
	private String readVersion(XmlPullParser parser) throws IOException, XmlPullParserException {
	        // The empty default is replaced by readText's result, which is itself empty when the
	        // tag holds no text.
	        String version = "";
	        parser.require(XmlPullParser.START_TAG, ns, "version");
	        version = readText(parser);
	        // For <version>3</version>, readText's next gives TEXT "3" and nextTag lands on the
	        // version end tag, so this check passes. For <version/>, readText's next already lands
	        // on the end tag. A child element inside version makes this check throw.
	        parser.require(XmlPullParser.END_TAG, ns, "version");
	        return version;
	 }
	
	//topicimg : Text 
	private String readTopicImage(XmlPullParser parser) throws IOException, XmlPullParserException {
        // NewsDialog uses this text as the URL for downloading its logo image.
        String topicimg = "";
        parser.require(XmlPullParser.START_TAG, ns, "topicimg");
        topicimg= readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "topicimg");
        return topicimg;
    }
	
    //body : Text 
	private String readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        String body = "";
        parser.require(XmlPullParser.START_TAG, ns, "body");
        // This text fills NewsDialog's body text view.
        body= readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "body");
        return body;
    }
	

    //link : Text 
	private String readLink(XmlPullParser parser) throws IOException, XmlPullParserException {
        String link = "";
        parser.require(XmlPullParser.START_TAG, ns, "link");
        // NewsDialog's action button passes this to the LinkListener in preference to
        // viewClickAction.
        link= readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "link");
        return link;
    }
	
	//viewlink : Text 
		private String readViewLink(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String viewLink = "";
	        parser.require(XmlPullParser.START_TAG, ns, "viewlink");
	        // NewsDialog loads this text into its web view; a blank value hides the view.
	        viewLink= readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "viewlink");
	        return viewLink;
	    }
		
	//viewclickaction : Text 
	  private String readViewClickAction(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String viewClickAction = "";
	        parser.require(XmlPullParser.START_TAG, ns, "viewclickaction");
	        viewClickAction= readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "viewclickaction");
	        return viewClickAction;
	    }
	
	//suggestapps : Text 
	  private String readSuggestApps(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String suggestApps = "";
	        parser.require(XmlPullParser.START_TAG, ns, "suggestapps");
	        // The text is not split, so several names inside one suggestapps tag stay a single
	        // entry.
	        suggestApps= readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "suggestapps");
	        return suggestApps;
	    }
	  //suggestappsname : Text 
	  private String readSuggestAppsName(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String suggestAppsname = "";
	        parser.require(XmlPullParser.START_TAG, ns, "suggestappsname");
	        suggestAppsname = readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "suggestappsname");
	        return suggestAppsname;
	  }
	
	//suggestapp1 : Text 
	  private String readSuggestApp1(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String suggestApp1 = "";
	        parser.require(XmlPullParser.START_TAG, ns, "suggestapp1");
	        // Only the text is returned; the digit in the tag name is not kept, so the list cannot
	        // tell suggestapp1 from suggestapp2.
	        suggestApp1= readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "suggestapp1");
	        return suggestApp1;
	    }
	
   //suggestapp2 : Text 
	  private String readSuggestApp2(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String suggestApp2 = "";
	        parser.require(XmlPullParser.START_TAG, ns, "suggestapp2");
	        suggestApp2= readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "suggestapp2");
	        return suggestApp2;
	    }
   //suggestapp3 : Text 
	  private String readSuggestApp3(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String suggestApp3 = "";
	        parser.require(XmlPullParser.START_TAG, ns, "suggestapp3");
	        suggestApp3= readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "suggestapp3");
	        return suggestApp3;
	    }
	   //suggestapp4 : Text 
	  private String readSuggestApp4(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String suggestApp4 = "";
	        parser.require(XmlPullParser.START_TAG, ns, "suggestapp4");
	        suggestApp4= readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "suggestapp4");
	        return suggestApp4;
	    }
	  //suggestappicons : Text 
	   private String readSuggestAppIcons(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String suggestAppIcons = "";
	        parser.require(XmlPullParser.START_TAG, ns, "suggestappicons");
	        suggestAppIcons= readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "suggestappicons");
	        return suggestAppIcons;
	    }
	
	//suggestappicon1 : Text 
	  private String readSuggestAppIcon1(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String suggestAppIcon1 = "";
	        parser.require(XmlPullParser.START_TAG, ns, "suggestappicon1");
	        suggestAppIcon1 = readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "suggestappicon1");
	        return suggestAppIcon1;
	    }
	
    //suggestappicon2 : Text 
	private String readSuggestAppIcon2(XmlPullParser parser) throws IOException, XmlPullParserException {
       String suggestAppIcon2 = "";
       parser.require(XmlPullParser.START_TAG, ns, "suggestappicon2");
       suggestAppIcon2 = readText(parser);
       parser.require(XmlPullParser.END_TAG, ns, "suggestappicon2");
       return suggestAppIcon2;
    }
   //suggestappicon3 : Text 
	 private String readSuggestAppIcon3(XmlPullParser parser) throws IOException, XmlPullParserException {
	       String suggestAppIcon3 = "";
	       parser.require(XmlPullParser.START_TAG, ns, "suggestappicon3");
	       suggestAppIcon3 = readText(parser);
	       parser.require(XmlPullParser.END_TAG, ns, "suggestappicon3");
	       return suggestAppIcon3;
	   }
		
    //suggestappicon4 : Text 
	 private String readSuggestAppIcon4(XmlPullParser parser) throws IOException, XmlPullParserException {
		        String suggestAppIcon4 = "";
		        parser.require(XmlPullParser.START_TAG, ns, "suggestappicon4");
		        suggestAppIcon4 = readText(parser);
		        parser.require(XmlPullParser.END_TAG, ns, "suggestappicon4");
		        return suggestAppIcon4;
	 }
	
	//effect : Text 
	private String readEffect(XmlPullParser parser) throws IOException, XmlPullParserException {
	        String effect = "";
	        parser.require(XmlPullParser.START_TAG, ns, "effect");
	        effect = readText(parser);
	        parser.require(XmlPullParser.END_TAG, ns, "effect");
	        return effect;
	    }
	
	//maxver: Text
	private String readMaxVer(XmlPullParser parser) throws IOException, XmlPullParserException {
        String maxVer = "";
        parser.require(XmlPullParser.START_TAG, ns, "maxver");
        maxVer= readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "maxver");
        return maxVer;
    }
	
	//minver: Text
	private String readMinVer(XmlPullParser parser) throws IOException, XmlPullParserException {
       String minVer = "";
       parser.require(XmlPullParser.START_TAG, ns, "minver");
       minVer= readText(parser);
       parser.require(XmlPullParser.END_TAG, ns, "minver");
       return minVer;
    }
		  
	//Reads the text content of the current tag and moves to its end tag
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    String result = "";
	    if (parser.next() == XmlPullParser.TEXT) 
	    {
	        result = parser.getText();//get text content of tag
	        parser.nextTag();
	    }
	    return result;
	}
	/**
	 * Counts depth from 1 on the starting tag until it drops to 0 on the matching end tag. For
	 * <extra><a/>x</extra>: START a gives 2, END a gives 1, the text is ignored, and END extra
	 * gives 0. The loop then stops with the parser on the extra end tag, which readNews's next()
	 * moves past.
	 */
	private void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) 
        {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) 
        {
            switch (parser.next()) 
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

     /**
      * The stream is closed in finally, whether parsing succeeds or throws.
      */
     public List<NewsItem> parse(InputStream in) throws XmlPullParserException, IOException 
     {
           try 
           {
                 XmlPullParser parser = Xml.newPullParser();
                 parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                 // A null encoding lets the parser work out the encoding from the stream itself.
                 parser.setInput(in, null);
                 // Moves past leading whitespace to the first start tag, which readNews requires
                 // to be news; other leading content makes nextTag throw.
                 parser.nextTag();
                 return parseItems(parser);
           }finally 
           {
                in.close();
           }
     }
}
