/*
 * Talks to a score server through form-encoded HTTP POSTs and reads each XML reply with SAX,
 * registering itself as the content handler so that parsing writes straight into its fields. Every
 * request method first checks the player id stored in the wbgcpref preferences; when that check
 * says no request is needed, it sends nothing and just sets statusYes to true. A request calls
 * initHttp for a fresh parser and client, posts, then parses; startElement sets statusYes and rank
 * from the message element and stores the user id and name or appends score rows. Failed
 * submissions are cached as JSON under wbgcprefScoreFail, one entry per discipline.
 */
package com.alrario.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrario.ResourceIds;
import com.alrario.model.CachedScore;
import com.alrario.model.ScoreEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class ScoreService extends DefaultHandler
{
	private SAXParserFactory parserFactory;
	private SAXParser saxParser;
	private ParserAdapter parserAdapter;
	private InputStream responseStream;

	private HttpParams httpParams;
	private DefaultHttpClient httpClient;
	/**
	 * Only startElement changes this, and only when a message element carries a status attribute;
	 * it is also set true when a request is skipped. The request methods never reset it, so
	 * callers clear it first.
	 */
	private boolean statusYes = false; // used to indicate that some operation was successful
	private StringBuffer textBuffer = null; // XML elements contents buffer

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	// ranking variables
	private ArrayList<ScoreEntry> scores = new ArrayList<ScoreEntry>(); // the parsed scores
	/**
	 * submitScore clears this to null before posting, so after a submission it stays null unless
	 * the reply's message element has a rank attribute.
	 */
	String rank = null; // the player rank
	
	private Context context;
	
	
	public ScoreService(Context context){
		this.context = context;
	    // The same preference file holds the player id, the user name, the stored facebook id and
	    // the failed-score cache.
	    prefs = this.context.getSharedPreferences("wbgcpref", Context.MODE_PRIVATE);
	    prefsEditor = prefs.edit();
	}


	//******** XML response parsing

	public void startElement(String namespaceURI, String localname, String type, Attributes attributes)
	{
		// A new buffer at each start tag, so characters only collects text seen since the latest
		// element began.
		textBuffer = new StringBuffer();

		// A status of YES in any letter case sets success, any other value clears it, and a
		// missing status leaves the earlier value; the user and score branches below only act once
		// this is true, so the message element must come before them in the reply.
		if (localname.equalsIgnoreCase("message"))
		{
			if (attributes.getValue("status") != null)
				if (attributes.getValue("status").equalsIgnoreCase("YES"))
					statusYes = true;
				else
					statusYes = false;

			// Rank is only overwritten when the attribute is present.
			if (attributes.getValue("rank") != null)
				rank = attributes.getValue("rank");
		}
		else if (localname.equalsIgnoreCase("user") && statusYes == true)
		{
			// Every request method tests this id against the default "0" to decide whether the
			// player is registered.
			prefsEditor.putString("wbgcprefUserid", attributes.getValue("id")); // store the current user id
			try {
				// The name's chars are turned back into Latin-1 bytes and decoded with the
				// platform default charset (UTF-8 on Android); for example a parsed "Ã©" becomes
				// bytes C3 A9 and then "é".
				prefsEditor.putString("wbgcprefUserName", new String(attributes.getValue("name").getBytes("ISO-8859-1"))); // store the current user name (as it is on the server)
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// commit writes the id and the name together, synchronously, on the calling thread.
			prefsEditor.commit();
		}
		else if (localname.equalsIgnoreCase("scoreUser") && statusYes == true)
		{
			try {
				// Rows from scoreUser elements are always flagged as the current player.
				scores.add(new ScoreEntry(new String(attributes.getValue("name").getBytes("ISO-8859-1")),
						 attributes.getValue("score"),
						 attributes.getValue("rank"),
						 attributes.getValue("facebookId"),
						 true));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else if (localname.equalsIgnoreCase("score") && statusYes == true)
		{ 
			try {
				
					// A row is the player's own when its pid matches the stored id, ignoring case;
					// with no stored id the default "0" is compared.
					if (attributes.getValue("pid").equalsIgnoreCase(prefs.getString("wbgcprefUserid", "0")))
						scores.add(new ScoreEntry(new String(attributes.getValue("name").getBytes("ISO-8859-1")),
								 attributes.getValue("score"),
								 attributes.getValue("rank"),
								 attributes.getValue("facebookId"),
								 true));
					else
						scores.add(new ScoreEntry(new String(attributes.getValue("name").getBytes("ISO-8859-1")),
								 attributes.getValue("score"),
								 attributes.getValue("rank"),
								 attributes.getValue("facebookId"),
								 false));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
		}
		
	}

	public void endElement(String namespaceURI, String localname, String type)
	{
	}

	public void characters(char ch[], int start, int length)
	{
		textBuffer.append(ch, start, length);
	}

	// -------- getters

	public ArrayList<ScoreEntry> getScores()
	{
		return scores;
	}

	public boolean isStatusYes()
	{
		return statusYes;
	}

	/**
	 * Callers reset this to false before a request, because a reply without a status, or an
	 * IOException, would otherwise leave an earlier true in place.
	 */
	public void setStatusYes(boolean statusYes)
	{
		this.statusYes = statusYes;
	}

	/**
	 * Builds a new SAX parser, adapter and HTTP client and points the adapter at this handler, so
	 * each request method calls it before parsing a reply.
	 */
	private void initHttp(){
		// init SAX parser
		parserFactory = SAXParserFactory.newInstance();

		try
		{
			saxParser = parserFactory.newSAXParser();
			parserAdapter = new ParserAdapter(saxParser.getParser());
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}

		parserAdapter.setContentHandler(this);

		responseStream = null;

		//init HTTP connection
		httpParams = new BasicHttpParams();
		// Timeouts in milliseconds: 6 s to connect and 10 s of socket inactivity while reading.
		HttpConnectionParams.setConnectionTimeout(httpParams, 6000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
		httpClient = new DefaultHttpClient(httpParams);
	}

	//******** Register identity

	public void register(String facebookId, String userName, String identityID)
	{
		
		// Posts only when no player id is stored, or when a non-empty facebookId is given and none
		// is stored yet. For example, stored id "42" with facebookId "" skips the post and reports
		// success, while stored id "42" with facebookId "abc" and no stored facebook id posts
		// playerID 42.
		if (prefs.getString("wbgcprefUserid", "0").equalsIgnoreCase("0") || (facebookId.length() > 0 && prefs.getString("wbgcprefFacebookid", "0").equalsIgnoreCase("0")))
		{
		initHttp();

		// The endpoint is the wbgcLink string resource followed by the script name.
		HttpPost httpRegisterPost = new HttpPost(context.getString(ResourceIds.StringIds.wbgcLink)+"registerMain.php");

		List <NameValuePair> parameters = new ArrayList<NameValuePair>();
		// On a first registration this sends "0", the default for a missing id.
		parameters.add(new BasicNameValuePair("playerID", prefs.getString("wbgcprefUserid", "0"))); // stored playerId
		parameters.add(new BasicNameValuePair("faceID", facebookId)); // facebookId
		
		// a null username is sent as an empty one
		if(userName == null){
			userName="";
		}
		parameters.add(new BasicNameValuePair("userName", userName));
		parameters.add(new BasicNameValuePair("identityID", identityID)); 
		
		try
		{
			// add parameters to the post
			httpRegisterPost.setEntity(new UrlEncodedFormEntity(parameters, "utf-8"));

			httpRegisterPost.getURI();

			HttpResponse httpResponse = httpClient.execute(httpRegisterPost);

			// get the response stream
			responseStream = httpResponse.getEntity().getContent();
			// A YES reply that contains a user element stores the server's id and name during this
			// parse.
			parserAdapter.parse(new InputSource(responseStream));

			if (statusYes)
			{
				// store the facebook id
				if (facebookId.length() > 0)
				{
					// Once it is stored, the check above skips later registrations that pass a
					// facebook id.
					prefsEditor.putString("wbgcprefFacebookid", facebookId);
					prefsEditor.commit();
				}
			}
		}
		catch (IOException e)
		{
			// Network and parse errors are only logged; statusYes keeps whatever value it had.
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		}else{
			// Already registered: nothing is sent and success is reported.
			statusYes=true;
		}
	}

	//******** Score fetching methods
	
	public void fetchScores(String discipline, String period, String identityID, boolean newSystem)
	{
		
		// Without a stored player id nothing is sent, statusYes becomes true and scores is left as
		// it was.
		if (!prefs.getString("wbgcprefUserid", "0").equalsIgnoreCase("0"))
		{
		initHttp();
		HttpPost httpPost;
		String url="";
		// newSystem only selects which of two scripts is queried; the parameters are the same for
		// both.
		if(newSystem)
			url=context.getString(ResourceIds.StringIds.wbgcLink)+"getScoreNEWSystemMain.php";
		else
			url=context.getString(ResourceIds.StringIds.wbgcLink)+"getScoreOLDSystemMain.php";
		
		httpPost = new HttpPost(url);
		
		List <NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("playerID", prefs.getString("wbgcprefUserid", "0")));
		parameters.add(new BasicNameValuePair("disciplineID", discipline));
		parameters.add(new BasicNameValuePair("period", period));
		parameters.add(new BasicNameValuePair("identityID", identityID));

		try
		{
			// add parameters to the post
			httpPost.setEntity(new UrlEncodedFormEntity(parameters,"utf-8"));

			httpPost.getURI();

			HttpResponse httpResponse = httpClient.execute(httpPost);

			// get the response stream
			responseStream = httpResponse.getEntity().getContent();

			// Each score or scoreUser element in a YES reply appends a row to the existing scores
			// list.
			parserAdapter.parse(new InputSource(responseStream));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		}else{
			statusYes=true;
		}
	}
	//******** Score submission methods

	public void submitScore(String discipline, String score, boolean save, String identityID, boolean withRank)
	{
		// An unregistered player gets no post and no cache entry, and success is reported.
		if (!prefs.getString("wbgcprefUserid", "0").equalsIgnoreCase("0"))
		{
		rank = null;
		HttpPost httpPost;
		String url="";
		// withRank only chooses the script; rank is filled by startElement from whatever reply
		// carries it.
		if(withRank)
			url=context.getString(ResourceIds.StringIds.wbgcLink)+"submitAndGetRankMain.php";
		else
			url=context.getString(ResourceIds.StringIds.wbgcLink)+"submitMain.php";
		
		httpPost = new HttpPost(url);
		initHttp();
		List <NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("playerID", prefs.getString("wbgcprefUserid", "0")));
		parameters.add(new BasicNameValuePair("disciplineID", discipline));
		parameters.add(new BasicNameValuePair("score", score));
		parameters.add(new BasicNameValuePair("identityID", identityID));
		// The save flag is sent as the literal YES or NO.
		if (save)
			parameters.add(new BasicNameValuePair("save", "YES"));
		else
			parameters.add(new BasicNameValuePair("save", "NO"));

		try
		{
			// add parameters to the post
			httpPost.setEntity(new UrlEncodedFormEntity(parameters, "utf-8"));

			httpPost.getURI();

			HttpResponse httpResponse = httpClient.execute(httpPost);

			// get the response stream
			responseStream = httpResponse.getEntity().getContent();
			parserAdapter.parse(new InputSource(responseStream));
			// A YES reply removes the cached entry for this discipline. A non-YES reply, an
			// IOException or a SAXException caches the score instead, so a cached score that fails
			// again on retry is merged back by saveFailedScore.
			if(statusYes){
				// Only remove failed score, if status is yes
				removeFailedScore(discipline);
			}else{
				saveFailedScore(discipline, score, save);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			saveFailedScore(discipline, score, save);
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			saveFailedScore(discipline, score, save);
		}
		}else{
			statusYes=true;
		}
	}

	public void changeUsername(String userName)
	{
		// The new name is only stored locally if the reply has a YES message followed by a user
		// element.
		if (!prefs.getString("wbgcprefUserid", "0").equalsIgnoreCase("0"))
		{
		
			initHttp();

			HttpPost httpRegisterPost = new HttpPost(context.getString(ResourceIds.StringIds.wbgcLink)+"changeUsernameMain.php");

			List <NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("playerID", prefs.getString("wbgcprefUserid", "0"))); // stored playerId
			parameters.add(new BasicNameValuePair("userName", userName)); // new username
			
			try
			{
				// add parameters to the post
				httpRegisterPost.setEntity(new UrlEncodedFormEntity(parameters, "utf-8"));

				httpRegisterPost.getURI();

				HttpResponse httpResponse = httpClient.execute(httpRegisterPost);

				// get the response stream
				responseStream = httpResponse.getEntity().getContent();
				parserAdapter.parse(new InputSource(responseStream));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
		
		
		}else{
			statusYes=true;
		}
	}

	//******************************
	// Failed Score Management
	//******************************

	private  void removeFailedScore(String discipline){
		// Returns null when nothing is cached, and then nothing is written.
		ArrayList<CachedScore> cachedScores = loadFailedScores();
		if(cachedScores!=null){
			for(int i=0; i < cachedScores.size(); i++){
				// Discipline matches ignore case. Removing only the first match is enough, because
				// saveFailedScore adds an entry only when none matches.
				if(cachedScores.get(i).getDiscipline().equalsIgnoreCase(discipline)){
					cachedScores.remove(i);
					storeFailedScores(cachedScores);
					break;
				}
			}
		}
	}

	private void saveFailedScore(String discipline, String score, boolean save) {
		ArrayList<CachedScore> cachedScores = loadFailedScores();
		boolean isNew = true;
		if(cachedScores!=null){
			if(cachedScores.size()>0){
				for(int i=0; i < cachedScores.size(); i++){
					// An existing entry for the discipline is merged in place rather than adding a
					// second one; its cached save flag is kept.
					if(cachedScores.get(i).getDiscipline().equalsIgnoreCase(discipline)){
						isNew = false;
						if (save) {
							// saved score: the score is updated in any case
							cachedScores.get(i).setScore(score);
						}else{
							// otherwise only better scores will be updated
							try{
								// The scores are compared as numbers: with cached "120", a new
								// "150" replaces it and a new "90" leaves 120. If either string is
								// not an integer, the exception is swallowed and the cached score
								// stays.
								int cachScore = Integer.valueOf(cachedScores.get(i).getScore());
								int newScore = Integer.valueOf(score);
								if(cachScore < newScore){
									cachedScores.get(i).setScore(score);
								}
							}catch(NumberFormatException e){}
						}
						break;
					}
				}
			}
		
			 
		}
		// When no entry matches, or nothing is cached at all, a new entry is appended.
		if(isNew){
			CachedScore cachedScore = new CachedScore(discipline, score, save);
			if(cachedScores == null){
				cachedScores = new ArrayList<CachedScore>();
			}
			cachedScores.add(cachedScore);
		}
		// The list is written back even when nothing changed.
		storeFailedScores(cachedScores);
		
	}
	
	private void storeFailedScores(List<CachedScore> cachedScores)
	{
		 // This is the editor made in the constructor, the same one startElement commits through.
		 SharedPreferences.Editor editor = prefsEditor;
		 Gson gson = new Gson();
		 String jsonScores = gson.toJson(cachedScores);
		 editor.putString("wbgcprefScoreFail", jsonScores);
		 editor.commit();
	}

	/**
	 * Returns null when the key is absent; Gson builds an ArrayList for a List type token, which
	 * the cast relies on.
	 */
	private  ArrayList<CachedScore> loadFailedScores(){
	  	 String jsonScores = prefs.getString("wbgcprefScoreFail", null);
	  	 Gson gson = new Gson();
		    ArrayList<CachedScore> cachedScores;
		    if (jsonScores != null) {
			    Type type = new TypeToken<List<CachedScore>>() {}.getType();
			    cachedScores = (ArrayList<CachedScore>) gson.fromJson(jsonScores, type);
			}else{
				cachedScores = null;
			}
			return cachedScores;
	 }

	//******** Getters

	public String getRank()
	{
		return rank;
	}

}
