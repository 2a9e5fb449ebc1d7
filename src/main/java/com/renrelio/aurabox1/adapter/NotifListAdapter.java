/*
 * Lists notification sources, with each row showing an icon, a title and a switch. The switch's
 * state is read from shared preferences and written back there. Rows are bound by position: each
 * of positions 0 to 8 maps to one or two preference keys, and the switch listener writes to the
 * same keys the row reads. The image and title arrays are indexed in parallel.
 */
package com.renrelio.aurabox1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrelio.aurabox1.Constant;
import com.renrelio.aurabox1.R;
import com.renrelio.aurabox1.notification.SharedPerferenceUtils;
import com.renrelio.aurabox1.util.DLog;
import com.renrelio.aurabox1.widget.UISwitchButton;

public class NotifListAdapter extends BaseAdapter {
    String[] titleName;
    int[] imageId;
    Context context;
    public static final String TAG = "octopus.NotifListAdapter";

    /**
     * getCount uses the image array's length, and getView indexes both arrays, so the title array
     * must be at least as long as the image array.
     */
    public NotifListAdapter(int[] image, String[] title, Context context) {
        this.titleName = title;
        this.imageId = image;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    
    
    @Override
    public int getCount() {
        return imageId.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's image resource id, boxed as an Integer.
        return imageId[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        ImageView ivPhoto;
        TextView tvName;
        UISwitchButton switch_button;
    }

    private LayoutInflater inflater;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused. Each bind therefore
        // gets a new holder and a new switch with no listener yet.
        View view = inflater.inflate(R.layout.noti_listview_item, null);
        ViewHolder holder = new ViewHolder();
        holder.ivPhoto = (ImageView) view.findViewById(R.id.imageView1);
        holder.tvName = (TextView) view.findViewById(R.id.textView1);
        holder.switch_button = (UISwitchButton) view.findViewById(R.id.switch_button);
        
        view.setTag(holder);
        holder.ivPhoto.setBackgroundResource(imageId[position]);
        holder.tvName.setText(titleName[position]);
        // Any position past 8 matches no case, so its switch stays off and nothing is saved for
        // it.
        boolean isCheck = false;
        switch(position){
        // Positions 0, 5 and 6 each cover two keys. The switch shows the second key of the pair,
        // and a change writes both keys.
        case 0:
        	SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_FACEBOOK);
        	isCheck = SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_MESSENGER);
        	break;
        case 1:
        	isCheck = SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_TWITTER);
        	break;
        case 2:
        	isCheck = SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_INCOMING_CALL);
        	break;
        case 3:
        	isCheck = SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_MISSED_CALL);
        	break;
        case 4:
        	isCheck = SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_WHATSAPP);
        	break;
        case 5:
        	SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_SKAYPE);
        	isCheck = SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_SKAYPE_NEW);
        	break;
        case 6:
        	SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_LINE);
        	isCheck = SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_LINENEW);
        	break;
        case 7:
        	isCheck = SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_WECHAT);
        	break;
        case 8:
        	isCheck = SharedPerferenceUtils.getNotification(Constant.NOTIFICATION.NOTIFICATION_QQ);
        	break;
        }
        // The checked state is set before the listener is attached, so restoring it does not
        // trigger a save.
        holder.switch_button.setChecked(isCheck);
        
        // The listener captures the final position, so each switch writes the keys of its own row.
        CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				DLog.i(TAG, "position : " + position + " , isChecked : " + isChecked);
				// This switch mirrors the one that reads the state: the same positions map to the
				// same keys, and positions with two keys write both.
				switch(position){
		        case 0:
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_FACEBOOK, isChecked);
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_MESSENGER, isChecked);
		        	break;
		        case 1:
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_TWITTER, isChecked);
		        	break;
		        case 2:
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_INCOMING_CALL, isChecked);
		        	break;
		        case 3:
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_MISSED_CALL, isChecked);
		        	break;
		        case 4:
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_WHATSAPP, isChecked);
		        	break;
		        case 5:
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_SKAYPE, isChecked);
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_SKAYPE_NEW, isChecked);
		        	break;
		        case 6:
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_LINE, isChecked);
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_LINENEW, isChecked);
		        	break;
		        case 7:
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_WECHAT, isChecked);
		        	break;
		        case 8:
		        	SharedPerferenceUtils.saveNotification(Constant.NOTIFICATION.NOTIFICATION_QQ, isChecked);
		        	break;
		     }
				DLog.i(TAG, "isChecked : " + isChecked);

			}
		};
		
		holder.switch_button.setOnCheckedChangeListener(mCheckedChangeListener);
        
        return view;
    }

}
