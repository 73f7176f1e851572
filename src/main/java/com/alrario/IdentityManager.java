package com.alrario;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.alrario.model.CachedScore;
import com.alrario.model.ScoreEntry;
import com.alrario.service.ScoreService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts leaderboard requests on background tasks and reports their results to an optional
 * listener on the UI thread.
 */
public class IdentityManager {
	   private IdentityListener listener;
	   private SharedPreferences prefs;
	   private SharedPreferences.Editor prefsEditor;
	   private Context context;


	public IdentityManager(Context context){
		this.context = context;
		// Same preferences file that ScoreService writes the user id, user name and cached failed
		// scores to.
		prefs = context.getSharedPreferences("wbgcpref", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}
	
	/**
	* Sets a identity callback to handle the http responses.
	* 
	* @param listener
	*            A custom IdentityListener to handle callbacks.
	*/
	public void setListener(final IdentityListener listener) {
		this.listener = listener;
	}
	
	/**
	* Registers the identity in a background task. The user id and the user name returned by the server are stored in the SharedPreferences.
	* If a user id is already stored, no request is sent.
	* 
	* @param App package name.
	* @param If exactly one value is given, it is sent as the username, else the username is sent empty.
	*/
	public void register(String packageName, String... userName) {
		   ScoreTask task = new ScoreTask();
		   // The identity is sent as faceID, so registering this way never stores a facebook id.
		   task.setIdentity("");
		   if (userName != null && userName.length == 1)
			   task.setUserName(userName[0]);
		   else
			   task.setUserName("");
		   task.setPackageName(packageName);
		   // Action code 0 is registration; doInBackground and onPostExecute switch on it.
		   task.execute(new Integer[]{0});
	}
	
	/**
	* Fetches the scores depending on the discipline and the period in a background task.
	* Cached failed scores are submitted first. All scores can be get via getScores from ScoreService.
	*
	* @param Discipline ID.
	* @param Period of time ID.
	* @param App package name.
	* @param If newSystem is true, the new scoring system is queried, else the old one.
	*/
	public void fetchScores(String discipline, String period, String packageName, boolean... newSystem) {
		
		   ScoreTask task = new ScoreTask();
		   task.setDiscipline(discipline);
		   task.setPackageName(packageName);
		   task.setPeriod(period);
		   // Code 1 with a second value of 1 queries the new system's script.
		   if (newSystem != null && newSystem.length == 1 && newSystem[0] == true)
			   task.execute(new Integer[]{1,1});
		   else
			   task.execute(new Integer[]{1,0});
	}
	
	/**
	* Submits a new score for the discipline in a background task. The rank can be fetched from ScoreService afterwards.
	* Cached failed scores are submitted first; a score that could not be submitted is cached.
	*
	* @param Discipline ID.
	* @param Score as String, not formatted.
	* @param Sent as the save flag of the request.
	* @param App package name.
	*/
	public void submitScore(String discipline, String score, boolean save, String packageName) {
		ScoreTask task = new ScoreTask();
		   task.setDiscipline(discipline);
		   task.setScore(score);
		   task.setPackageName(packageName);
		   // Sent as save=YES or NO. If the submission fails, it also decides whether a cached
		   // score is overwritten or kept when higher.
		   task.setSave(save);
		   // The second value 1 makes the final submission use the submit-and-get-rank script, so
		   // a rank can come back.
		   task.execute(new Integer[]{2,1});
	}

	/**
	* Changes the username, if a user id is known
	* Threads this call with AsyncTask.
	*
	* @param New username.
	*/
	public void changeUsername(String userName) {
		   ScoreTask task = new ScoreTask();
		   task.setUserName(userName);
		   // Nothing is sent unless a user id is already stored. In that case success is reported.
		   task.execute(new Integer[]{3});
	}

	public String getUserName() {
		return prefs.getString("wbgcprefUserName", "");
	}
	
	/**
    * Returns saved scores, that could not have been submitted
    */
	private ArrayList<CachedScore> loadFailedScores(){
	  	 String jsonScores = prefs.getString("wbgcprefScoreFail", null);
	  	 Gson gson = new Gson();
		    ArrayList<CachedScore> cachedScores;
		    if (jsonScores != null) {
			    Type type = new TypeToken<List<CachedScore>>() {}.getType();
			    // Returns null when nothing has been cached yet.
			    cachedScores = (ArrayList<CachedScore>) gson.fromJson(jsonScores, type);
			}else{
				cachedScores = null;
			}
			return cachedScores;
	 }
	
	/**
	 * Listener for callbacks after a request to the api has finished.
	 */
	public static interface IdentityListener {
		/**
		 * Called after a registration request.
		 * <p/>
		 * @param True, if success.
		 */
		public void onRegistered(boolean isSuccess);
		/**
		 * Called after a score submission.
		 * <p/>
		 * @param True, if success.
		 * @param The rank returned by the server, or null.
		 */
		public void onRanked(boolean isSuccess, String rank);
		/**
		 * Called after a score fetch.
		 * <p/>
		 * @param True, if success.
		 * @param The fetched scores.
		 */
		public void onScoresFetched(boolean isSuccess, ArrayList<ScoreEntry> scores);
		/**
		 * Called after a username change.
		 * <p/>
		 * @param True, if success.
		 */
		public void onUsernameChanged(boolean isSuccess);

	}
	
	/**
	 * Each public call builds a new task, since an AsyncTask can run only once.
	 */
	private class ScoreTask extends
	AsyncTask<Integer, Void, Integer> {
		private String identity = "";
		private String userName = "";
		private String discipline = "0";
		private String period = "0";
		private String score = "0";
		private boolean save = false;
		private String packageName;
		private ScoreService client;
		
		public ScoreTask(){
			// Defaults to the app's own package name; setPackageName replaces it where one is
			// given.
			packageName = context.getPackageName();
			// A new ScoreService for each task, so status, rank and the score list start empty on
			// every request.
			client = new ScoreService(context);
		}
		
		public void setIdentity(String identity) {
			this.identity = identity;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public void setDiscipline(String discipline) {
			this.discipline = discipline;
		}
		public void setPeriod(String period) {
			this.period = period;
		}
		public void setScore(String score) {
			this.score = score;
		}
		public void setSave(boolean save) {
			this.save = save;
		}
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		
		/**
		* Runs the request in the background.
		* @param type[0] = 0 for a registration, 1 for a score fetch, 2 for a score submission and 3 for a username change.
		* For fetches and submissions, type[1] = 1 selects the variant passed as true to the ScoreService.
		*/
		@Override
		protected Integer doInBackground(Integer... type) {

			// Reset so that a request which is never sent does not report a stale success.
			client.setStatusYes(false);
			
		   switch (type[0]) {
	       case 0:
	    	   // The package name is sent as identityID.
	    	   client.register(identity, userName, packageName);
	     	      break;
	       case 1:
	    	  ArrayList<CachedScore> cachedScores = loadFailedScores();
	    	  if(cachedScores!=null){
		 		 for(int i=0; i < cachedScores.size(); i++){
		 			// Cached scores are resubmitted without asking for a rank. Each success
		 			// removes that discipline from the cache, and each failure caches it again.
		 			client.submitScore(cachedScores.get(i).getDiscipline(), cachedScores.get(i).getScore(), cachedScores.get(i).isSave(), packageName, false);
		 		 }
	    	  }
	    	  // Reset after the resubmissions so the listener sees only the fetch result.
	    	  client.setStatusYes(false);
	    	  if(type.length==2 && type[1] == 1){
	    	      client.fetchScores(this.discipline, this.period, packageName, true);
	    	  }else{
	    		  client.fetchScores(this.discipline, this.period, packageName, false);
	    	  }
	          break;
	       case 2:
	    	  ArrayList<CachedScore> failedScores = loadFailedScores();
	    	  if(failedScores!=null){
		 		 for(int i=0; i < failedScores.size(); i++){
		 			client.submitScore(failedScores.get(i).getDiscipline(), failedScores.get(i).getScore(), failedScores.get(i).isSave(),packageName, false);
		 		 }
	    	  }
	     	  if(type.length==2 && type[1] == 1){
	     		  client.submitScore(discipline, score, save, packageName, true);
	     	  }else{
	     		 client.submitScore(discipline, score, save, packageName, false);
	     	  }
	     	  break;
	       case 3:
	     	  client.setStatusYes(false);
	     	  client.changeUsername(userName);
	     	  break;
	       
		   }
		   // Passes the action code on to onPostExecute, which picks the callback from it.
		   return type[0];
		}

		/**
		 * Handles callbacks for the different actions for failing or success.
		 * @param Type of action.
		 */
		@Override
		protected void onPostExecute(Integer type) {
			// Runs on the UI thread. Without a listener, results are dropped.
			switch (type) {
		       case 0:
		    	   if (listener != null) {
		   				listener.onRegistered(client.isStatusYes());
		   			}
		     	      break;
		       case 1:
		   			if (listener != null) {
		   				listener.onScoresFetched(client.isStatusYes(), client.getScores());
		   			}
		 	      break;
		       case 2:
					if (listener != null) {
		   				listener.onRanked(client.isStatusYes(), client.getRank());
		   			}
	            break;
		       case 3:
					if (listener != null) {
		   				listener.onUsernameChanged(client.isStatusYes());
		   			}
		           break;
		   }
		   
		}
	}
}
