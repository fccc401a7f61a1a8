/*
 * Binds a list of VideoEntry objects to rows of the entry layout, reusing the recycled row view
 * when the list passes one in. Each row shows title, description, duration, a five-star rating and
 * a thumbnail set through ImageLoader. The second text line shows the publish date, the author, or
 * a coloured status label, depending on the entry's state. getBitmap reads the same loader's
 * cache, so it can return a thumbnail once the loader holds it.
 */
package tw.com.garrazo.youtube_downloader_free;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class LazyLoadVideoEntryAdapter extends BaseAdapter {
	Activity activity;
	List<VideoEntry> entries;
	ImageLoader mLoader;
	LayoutInflater inflater;
	/**
	 * When 1, rows show the author instead of the publish date; nothing in this class sets it, so
	 * it stays 0 unless other code assigns it.
	 */
	int type;
	
	public LazyLoadVideoEntryAdapter(Activity activity, List<VideoEntry> list) {
		this.activity = activity;
		this.entries = list;
		mLoader = new ImageLoader(activity);
		
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return entries != null ? entries.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return pos < entries.size() ? entries.get(pos): null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup group) {
        View view = null;

        // For a position past the end of the list no row is built and null is returned.
        if(pos < entries.size())
        {
	        VideoEntry entry = entries.get(pos);
	        if (convertView == null) {
	        	view = inflater.inflate(R.layout.entry, group, false);
	        } else {
	        	view = convertView;
	        }
	        
	        TextView title = (TextView)view.findViewById(R.id.title);
	        title.setText(entry.title);
	        
	        TextView description = (TextView)view.findViewById(R.id.description);
	        description.setTextColor(Color.LTGRAY);
	        description.setText(entry.description);
                
	        TextView duration = (TextView)view.findViewById(R.id.duration);
	        duration.setText(Utility.secondsToTime(entry.duration));
	        
	        TextView duration2 = (TextView)view.findViewById(R.id.duration2);
		     //the publish date (or the author for type 1), otherwise the state of the entry
	        if(entry.state == 0)
	        {
	        	duration2.setTextColor(Color.LTGRAY);
	    		try {
	    			if (type == 1) {
	    				duration2.setText(entry.author);
	    			}
	    			else {
	    				// parse returns null for an unparsable string instead of throwing, so that
	    				// case shows empty text through the else below.
	    				Date date = parse(entry.published);
	                
	    				if (date != null) {
	    					duration2.setText(Utility.millisecondsToDate(date.getTime()));
	    				} else {
	    					duration2.setText("");
	    				}
	    			}
	    		} catch (ParseException e) {
	    			duration2.setText("");
	    			e.printStackTrace();
	    		}
	        }
	        else if(entry.state == 1)
	        {
	        	duration2.setTextColor(Color.YELLOW);
	        	
	        	duration2.setText(activity.getResources().getText(R.string.searching).toString());
	        }
	        else if(entry.state == 2 && entry.downloadedBytes < entry.mediaLen)
	        {
	        	duration2.setTextColor(Color.YELLOW);
	        	
	        	// 100L keeps the product in long arithmetic, so large byte counts do not overflow
	        	// an int. For example, 2,500,000 of 10,000,000 bytes shows 25%. A state 2 entry
	        	// whose downloadedBytes has reached mediaLen skips this branch.
	        	duration2.setText(activity.getResources().getText(R.string.downloadingState).toString() + " " + (entry.downloadedBytes * 100L / entry.mediaLen) + "%");
	        }
	        else if(entry.state == 3)
	        {
	        	duration2.setTextColor(Color.RED);
	        	
	        	duration2.setText(activity.getResources().getText(R.string.completed));
	        }
	        else if(entry.state == 4)
	        {
	        	duration2.setTextColor(Color.YELLOW);
	        	
	        	duration2.setText(activity.getResources().getText(R.string.converting).toString());
	        }
	        else
	        {
	        	// Any other state, including a state 2 entry that has reached its full length,
	        	// shows the searching label.
	        	duration2.setTextColor(Color.YELLOW);
	        	
	        	duration2.setText(activity.getResources().getText(R.string.searching));
	        }
        
            RatingBar rating = (RatingBar)view.findViewById(R.id.rating);
	        rating.setMax(5);
	        rating.setNumStars(5);
	        rating.setRating(entry.rating);
	        
	        ImageView image = (ImageView)view.findViewById(R.id.thumbnail);
            mLoader.DisplayImage(entry.thumbnailUrl, activity, image);
        }
        
        return view;
	}
	
	public Bitmap getBitmap(int pos) {
		Bitmap bitmap = null;
      if(pos < entries.size()) {
	        VideoEntry entry = entries.get(pos); 
            // Null when the thumbnail is not cached yet or pos is past the end of the list.
            bitmap = mLoader.getBitmapFromCache(entry.thumbnailUrl);
      }

		return bitmap;
	}
	
	/**
	 * Expects UTC timestamps with milliseconds and a literal trailing Z. Any failure, including
	 * null input, is printed and returns null instead of throwing.
	 */
	public static Date parse(String input) throws ParseException {
	    Date date = null;
	    try {
		       SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		       // the Z stands for UTC
		       df.setTimeZone(TimeZone.getTimeZone("UTC"));
		       date = df.parse(input);
	    }
	    catch(Exception ex) {
	    	ex.printStackTrace();
	    }

       return date;
	}
}
