/*
 * Turns each received broadcast into a posted notification whose tap opens MainActivity. It reads
 * an int "id" extra and a "content" extra, and posts under that id, so a later broadcast with the
 * same id replaces the earlier notification. On API 26 and up it first makes sure a
 * high-importance channel exists, takes the title from a "title" extra, and from API 33 drops the
 * broadcast when the app's notifications are disabled. Below 26 it uses a channel-less builder and
 * always titles the notification with the app_name string.
 */
package com.cg.cowboy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class MyReceiver extends BroadcastReceiver { // 用于 onReceive 接收 广播消息

    /**
     * The channel is only created when no channel with this id exists, so changing the name or
     * importance here has no effect on a device that already has the channel.
     */
    private final String channel_id = "cowboy_channel_id";
    private final String channel_name = "cowboy_channel_title";

    /**
     * Parsed with Color.parseColor on every notification, so it must stay a valid "#RRGGBB" style
     * string or the parse throws IllegalArgumentException.
     */
    String ColorStr= "#53c95b";

    /**
     * Acts only on API 26 and up and only when the channel is missing, so repeated calls after the
     * first are no-ops.
     */
    private void createNotificationChannel(NotificationManager notificationManager){
        // 创建 通知通道
        if(android.os.Build.VERSION.SDK_INT >=26){
            // 判断 如果 id 对应的渠道不存在时，创建这个渠道对象
            if(notificationManager.getNotificationChannel(channel_id)==null){
                NotificationChannel notificationChannel = ApiHelper.createChannel(
                        channel_id,
                        channel_name,
                        NotificationManager.IMPORTANCE_HIGH   // 重要性
                );

                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    // 将 drawable 资源 转为 bitmap
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        // The bitmap takes the drawable's intrinsic size and the drawable is drawn over all of it;
        // a drawable with no intrinsic size reports -1, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 接收 广播信息
        // android 8 以下 使用老的 notification 方式
        NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE); // 获取通知服务

        // 当系统版本为 8 以上
        if(android.os.Build.VERSION.SDK_INT >=26){
            createNotificationChannel(manager);
            // A missing id defaults to 0, so broadcasts without an id all share and replace one
            // notification.
            int id = intent.getIntExtra("id",0);
            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context,channel_id);

            // NEW_TASK is needed because the activity is started from a receiver context rather
            // than an activity; CLEAR_TOP brings an existing MainActivity to the top instead of
            // stacking another.
            Intent intent_launch = new Intent(context, MainActivity.class);
            intent_launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent;
            // From API 31 a PendingIntent must state its mutability, hence FLAG_IMMUTABLE there;
            // with request code 0 and FLAG_UPDATE_CURRENT every notification reuses one
            // PendingIntent.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(context, 0, intent_launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(context, 0, intent_launch, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // On API 33 and up this returns before anything is posted when notifications are off,
            // but the channel has already been created above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                boolean bEnable = manager.areNotificationsEnabled();
                if(!bEnable) {
                    Log.i("Notification", "areNotificationsEnabled false");
                    return;
                }
            }
            // The large icon goes through getBitmapFromDrawable here, whereas the pre-26 branch
            // decodes the same resource with BitmapFactory.
            builder.setSmallIcon(R.mipmap.app_icon_mipmap)
                    .setLargeIcon(getBitmapFromDrawable(context.getResources().getDrawable(R.mipmap.ic_launcher)))
                    .setContentIntent(pendingIntent);

            builder.setContentTitle(title) //设置通知标题
                    .setContentText(content) // 消息内容
                    .setAutoCancel(true) //点击通知后自动消失
                    .setColor(Color.parseColor(ColorStr));

            // notification_id 用于更新通知
            manager.notify(id, builder.build());
            Log.i("Notification", "onReceive" + content);
        }
        else // android 8.0 以下
        {
            // The single-argument Builder sets no channel, which is acceptable only because this
            // branch runs below API 26.
            NotificationCompat.Builder builder =new NotificationCompat.Builder(
                    context); // 通过 builder 建造型设计模式来建造

            Intent intent2 = new Intent(context, MainActivity.class); // 没有使用 FLAG

            // 通知打开界面
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

            // 获取广播数据
            int id = intent.getIntExtra("id",0);
            String content = intent.getStringExtra("content");

            // Any "title" extra is ignored in this branch.
            String title = context.getResources().getString(R.string.app_name);
            // 通知小图标
            builder.setSmallIcon(R.mipmap.app_icon_mipmap);
            // 通知大图标
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher));
            // 设置通知点击行为
            builder.setContentIntent(pendingIntent);

            builder.setContentTitle(title) //设置通知标题
                    .setContentText(content) // 消息内容
                    .setAutoCancel(true) //点击通知后自动消失
                    .setColor(Color.parseColor(ColorStr));

            // notification_id 用于更新通知

            manager.notify(id, builder.build());
            Log.i("Notification", "id="+id+" ,"+"onReceive" + content);
        }

    }

}
