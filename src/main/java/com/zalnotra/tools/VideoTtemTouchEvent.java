/*
 * Attaches touch listeners that let video tiles be dragged and, in the multi-tile view,
 * pinch-resized, then settles where each tile ends up. touchMove serves a pair of tiles: a drag
 * moves the chosen tile by rewriting its margins, and on release setCancle pins it to the parent
 * corner on the side where its centre lies relative to the other tile. eventProcess serves a list
 * of tiles: a press arms a 400 ms timer through setCanMovieStatus that sets canMove, moves are
 * then clamped and applied, a second finger switches to zoom, and release either returns the tile
 * to its list or pager slot or leaves it free and broadcasts the result through SendingSignalling.
 * The static mode and finger-spacing fields are shared by every installed listener and by the
 * delayed runnable.
 */
package com.zalnotra.tools;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talmeno.tools.ScreenScale;
import com.talmeno.utils.Tools;
import com.zalnotra.message.SendingSignalling;
import com.zalnotra.room.RoomSession;
import com.zalnotra.ui.activity.OneToManyActivity;
import com.zalnotra.ui.activity.TKBaseActivity;
import com.zalnotra.ui.holder.VideoItem;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.zalnotra.ui.view.videoViewPage.NoScrollViewPager;
import com.zalnotra.ui.view.videoViewPage.VideoViewPagerManager;
import com.zalnotra.utils.DoubleShotUtils;
import com.zalnotra.viewutils.LayoutZoomOrIn;
import com.zalnotra.viewutils.OneToManyFreeLayoutUtil;
import com.zalnotra.viewutils.OnetoManyLayoutUtil;
import com.zalnotra.viewutils.VideoCollectionUtil;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;

public class VideoTtemTouchEvent {

	/**
	 * Gesture modes stored in mode: NONE when idle, DRAG after a first finger goes down, ZOOM
	 * after a second finger goes down in eventProcess.
	 */
	private static int NONE = 0;
	private static int DRAG = 1;
	private static int ZOOM = 2;
	/**
	 * Static, so one value is shared by all listeners from both methods; setCancle and the UP path
	 * reset it to NONE, and the long-press runnable only arms a tile while it is not NONE.
	 */
	private static int mode = 0; // 拖动或缩放模式
	/**
	 * Finger spacing from Tools.spacing at the last applied zoom step; set on the second finger's
	 * down and replaced after each applied step.
	 */
	private static float beforeLenght;
	private static float afterLenght;
	/**
	 * touchMove ignores touches while this is 0, 1 or 3, eventProcess while it is 2 or 3, and
	 * eventProcess also reads it once when a listener is built to pick the tile height formula.
	 */
	public static int mLayoutState = 0;


	/**
	 * Picks teacherItem when isTeacher is true, otherwise stu_in_sd, and drags that tile; tabbarH
	 * and heightStatusBar are subtracted from raw screen positions to turn them into margins
	 * inside the parent.
	 */
	public static void touchMove(final boolean isTeacher , final VideoItem teacherItem , final VideoItem stu_in_sd, final int tabbarH ,final Activity activity,RoomUser userStudent,final int heightStatusBar){
		final VideoItem videoItem=isTeacher?teacherItem:stu_in_sd;
		// Each listener keeps its own press positions and click flag; the two layout params
		// captured here are handed to setCancle, which rereads fresh params from both tiles
		// itself.
		videoItem.parent.setOnTouchListener(new View.OnTouchListener() {
			private float eventX;
			private float eventY;
			float evenRawX;
			float eventRawY;
			boolean isClick=true;
			RelativeLayout.LayoutParams ter_par_menu = (RelativeLayout.LayoutParams)teacherItem.parent.getLayoutParams();
			RelativeLayout.LayoutParams stu_par_menu = (RelativeLayout.LayoutParams)stu_in_sd.parent.getLayoutParams();
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// No drag handling at all in layout states 0, 1 and 3; the touch falls through to
				// other handlers.
				if( mLayoutState == 0 || mLayoutState == 1  || mLayoutState == 3){
					return false ;
				}
				// Handles the touch only while at least one of the two retract bars or the close
				// button is visible.
				if(videoItem.ll_retract.getVisibility() != View.VISIBLE && videoItem.ll_r_retract.getVisibility() != View.VISIBLE &&  videoItem.img_close.getVisibility() != View.VISIBLE){
					return false;
				}
				// A drag can only start inside rel_video_label, but once mode is DRAG every event
				// is handled here even after the finger leaves the label.
				if(Tools.isInView(event, videoItem.rel_video_label) || mode == DRAG){
					if(videoItem.isClose){
						return false ;
					}
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					// The local position is the grab offset inside the tile, so the tile keeps the
					// same point under the finger; the raw position is kept for the movement
					// check.
					case MotionEvent.ACTION_DOWN:
						mode = DRAG;
						isClick=true;
						eventX = event.getX();
						eventY = event.getY();
						evenRawX = event.getRawX();
						eventRawY = event.getRawY();
						break;
					// UP has no break, so a release runs the same corner snapping and click test
					// as a cancel.
					case MotionEvent.ACTION_UP:
						
					case MotionEvent.ACTION_CANCEL:
						setCancle(stu_par_menu, ter_par_menu, isTeacher, teacherItem, stu_in_sd,activity);
						// A click needs isClick still set, which any raw movement of 1 px or more
						// clears, and a local shift under 15 px on both axes.
						if(isClick && Math.abs(event.getX()-eventX)<15&&
								Math.abs(event.getY()-eventY)<15){
							v.performClick();
						}
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						break;
					case MotionEvent.ACTION_POINTER_UP:
						break;
	
					case MotionEvent.ACTION_MOVE:
						if (mode == DRAG) {//拖动
							// Any raw shift of one pixel or more on either axis turns the gesture
							// into a drag, so it no longer counts as a click.
							if(Math.abs(event.getRawY()-eventRawY) >= 1.0f || Math.abs(event.getRawX()-evenRawX) >= 1.0f){
								isClick=false;
							}
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(videoItem.parent.getLayoutParams());
							// Alignment rules left by setCancle would override margins, so they
							// are cleared before the tile is placed by topMargin and leftMargin.
							OnetoManyLayoutUtil.removeRules(params);
							// Top margin is raw Y minus grab offset minus tabbarH; for example raw
							// 500, offset 40 and tabbarH 100 give 360. Below 0 it is pinned to 0.
							if((int)(event.getRawY()- eventY - tabbarH)<0){
								params.topMargin = 0;
							}else{
								// Upper limit is the height difference of the two tiles, e.g. 600
								// and 200 give 400; at or past it the event is consumed without
								// moving, so the tile stays at its last place.
								if((int)(event.getRawY()- eventY - tabbarH)>=Math.abs(teacherItem.parent.getMeasuredHeight()-stu_in_sd.parent.getMeasuredHeight())){
									return true;
								}
								params.topMargin= (int)(event.getRawY()- eventY - tabbarH);
							}
							// Left edge limit is heightStatusBar plus two allMargin, less a
							// 20-unit scaled width when ll_retract is INVISIBLE; past it the tile
							// is pinned to a left margin of 0 or minus that width.
							if((int)(event.getRawX()- eventX)<heightStatusBar+((TKBaseActivity)activity).allMargin*2-(videoItem.ll_retract.getVisibility()== View.INVISIBLE?ScreenScale.getScaleValueByWidth(20):0)){
								params.leftMargin= -(videoItem.ll_retract.getVisibility()== View.INVISIBLE?ScreenScale.getScaleValueByWidth(20):0);
							}else{
								// Right limit is the width difference of the two tiles plus the
								// same offset; beyond it the move is dropped, otherwise the offset
								// is taken off the raw X to get leftMargin.
								if((int)(event.getRawX()- eventX)>=Math.abs(teacherItem.parent.getMeasuredWidth()-stu_in_sd.parent.getMeasuredWidth())+heightStatusBar+((TKBaseActivity)activity).allMargin*2){
									return true;
								}
								params.leftMargin= (int)(event.getRawX()- eventX)-heightStatusBar-((TKBaseActivity)activity).allMargin*2;
							}
							videoItem.parent.setLayoutParams(params);
						}
						break;
					}
					// Consuming every handled event keeps later MOVE and UP events coming to this
					// listener.
					return true;
				}
				// Touches outside the label while not dragging are left for the tile's other
				// handlers.
				return false;
			}

		});
	}

	/**
	 * Runs its snapping only when mode is DRAG, comparing the centres of both tiles in window
	 * coordinates; it always leaves mode at NONE, so it also ends any drag started elsewhere.
	 */
	public static void setCancle(RelativeLayout.LayoutParams stu_par_menu, RelativeLayout.LayoutParams ter_par_menu, boolean isTeacher, VideoItem teacherItem, VideoItem stu_in_sd,Activity activity) {
		if(mode == DRAG){
			RelativeLayout.LayoutParams stu =(RelativeLayout.LayoutParams) stu_in_sd.parent.getLayoutParams();
			RelativeLayout.LayoutParams ter = (RelativeLayout.LayoutParams) teacherItem.parent.getLayoutParams();
			// Rules are cleared on both tiles so old alignment rules do not combine with the new
			// corner rules.
			OnetoManyLayoutUtil.removeRules(stu);
			OnetoManyLayoutUtil.removeRules(ter);
			int[] ns = new int[2];  
			int[] nstu=new int[2];
			// Window positions give each tile's top-left; adding half the measured size gives its
			// centre for the quadrant test below.
			teacherItem.parent.getLocationInWindow(ns);
			stu_in_sd.parent.getLocationInWindow(nstu);
			if(isTeacher){
				// Margins are zeroed first so only the chosen alignment rules decide the position.
				ter.setMargins(0, 0, 0, 0);
				LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams)teacherItem.ll_r_retract.getLayoutParams();	
				// Centre left of and above the other tile's centre means top-left. Example: tile
				// at (0,0) sized 400x300 has centre (200,150); other at (600,400) sized 200x150
				// has centre (700,475), so this branch is taken.
				if(ns[0]+teacherItem.parent.getMeasuredWidth()/2<nstu[0]+stu_in_sd.parent.getMeasuredWidth()/2&&ns[1]+teacherItem.parent.getMeasuredHeight()/2<nstu[1]+stu_in_sd.parent.getMeasuredHeight()/2){
					// On the left side ll_retract is removed and ll_r_retract kept invisible with
					// an allMargin inset; on the right side the visibilities are swapped and the
					// inset is left unchanged.
					teacherItem.ll_retract.setVisibility(View.GONE);
					teacherItem.ll_r_retract.setVisibility(View.INVISIBLE);
					lp.leftMargin=((TKBaseActivity)activity).allMargin;
					ter.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					ter.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					ter.leftMargin = 0;
					ter.topMargin=0;
					
				}else if(ns[0]+teacherItem.parent.getMeasuredWidth()/2<nstu[0]+stu_in_sd.parent.getMeasuredWidth()/2&&ns[1]+teacherItem.parent.getMeasuredHeight()/2>nstu[1]+stu_in_sd.parent.getMeasuredHeight()/2){
					teacherItem.ll_retract.setVisibility(View.GONE);
					teacherItem.ll_r_retract.setVisibility(View.INVISIBLE);
					lp.leftMargin=((TKBaseActivity)activity).allMargin;
					ter.leftMargin = 0;
					ter.bottomMargin =0;
					ter.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					ter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}else if(ns[0]+teacherItem.parent.getMeasuredWidth()/2>nstu[0]+stu_in_sd.parent.getMeasuredWidth()/2&&ns[1]+teacherItem.parent.getMeasuredHeight()/2>nstu[1]+stu_in_sd.parent.getMeasuredHeight()/2){
					teacherItem.ll_retract.setVisibility(View.INVISIBLE);
					teacherItem.ll_r_retract.setVisibility(View.GONE);
					ter.rightMargin =0;
					ter.bottomMargin=0;
					ter.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					ter.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}else{
					teacherItem.ll_retract.setVisibility(View.INVISIBLE);
					teacherItem.ll_r_retract.setVisibility(View.GONE);
					ter.rightMargin =0;
					ter.topMargin=0;
					ter.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					ter.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				teacherItem.ll_r_retract.setLayoutParams(lp);
				teacherItem.parent.setLayoutParams(ter);
			}else{	
				// Same quadrant rules as the branch above, with the roles of the two tiles
				// swapped.
				stu.setMargins(0, 0, 0, 0);
				LinearLayout.LayoutParams lp= (LinearLayout.LayoutParams)stu_in_sd.ll_r_retract.getLayoutParams();	
				if(nstu[0]+stu_in_sd.parent.getMeasuredWidth()/2<ns[0]+teacherItem.parent.getMeasuredWidth()/2&&nstu[1]+stu_in_sd.parent.getMeasuredHeight()/2<ns[1]+teacherItem.parent.getMeasuredHeight()/2){
					stu_in_sd.ll_retract.setVisibility(View.GONE);
					stu_in_sd.ll_r_retract.setVisibility(View.INVISIBLE);
					lp.leftMargin=((TKBaseActivity)activity).allMargin;
					stu.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					stu.leftMargin=0;
					stu.topMargin=0;
					stu.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}else if(nstu[0]+stu_in_sd.parent.getMeasuredWidth()/2<ns[0]+teacherItem.parent.getMeasuredWidth()/2 && nstu[1]+stu_in_sd.parent.getMeasuredHeight()/2>ns[1]+teacherItem.parent.getMeasuredHeight()/2){
					stu_in_sd.ll_retract.setVisibility(View.GONE);
					stu_in_sd.ll_r_retract.setVisibility(View.INVISIBLE);
					lp.leftMargin=((TKBaseActivity)activity).allMargin;
					stu.leftMargin =0;
					stu.bottomMargin = 0;
					stu.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					stu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}else if(nstu[0]+stu_in_sd.parent.getMeasuredWidth()/2>ns[0]+teacherItem.parent.getMeasuredWidth()/2&&nstu[1]+stu_in_sd.parent.getMeasuredHeight()/2>ns[1]+teacherItem.parent.getMeasuredHeight()/2){
					stu_in_sd.ll_retract.setVisibility(View.INVISIBLE);
					stu_in_sd.ll_r_retract.setVisibility(View.GONE);
					stu.rightMargin = 0;
					stu.bottomMargin =0;
					stu.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					stu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}else{
					stu_in_sd.ll_retract.setVisibility(View.INVISIBLE);
					stu_in_sd.ll_r_retract.setVisibility(View.GONE);
					stu.rightMargin = 0;
					stu.topMargin =0;
					stu.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					stu.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				stu_in_sd.parent.setLayoutParams(stu);
				stu_in_sd.ll_r_retract.setLayoutParams(lp);
			}
		}
		mode = NONE;
	}

	/**
	 * Installs a listener on one tile of videoItems; printWidth and printHeight are the size a
	 * small tile is brought back to, rel_wb is the region whose bounds decide where a released
	 * tile goes, and screenID gathers peer ids of tiles moved away from the default state.
	 */
	public static void eventProcess(final ArrayList<VideoItemToMany> videoItems,final VideoItemToMany videoItem,final RelativeLayout rel_students,final RelativeLayout rel_wb,final double printWidth,final double printHeight,final ArrayList<String> screenID,final Activity activity,final int tabbarH,final int stusVideoHeight,final NoScrollViewPager vpVideolist) {
		// The user id is the peerid up to its first colon, e.g. "abc:2" gives "abc"; a peerid
		// without a colon is used whole.
		final String userId=videoItem.peerid.contains(":")?videoItem.peerid.substring(0, videoItem.peerid.indexOf(":")):videoItem.peerid;
		videoItem.parent.setOnTouchListener (new View.OnTouchListener() {
			private float eventX;
			private float eventY;
			private float evenRawX;
			private float eventRawY;
			boolean isClick=true;
			private VideoItemToMany videoItemToMany;
			private Runnable runnable;
			// Screen size is read once when the listener is built, so a later size change is not
			// seen by the bounds below.
			private int wid = Tools.getScreenWidth(activity);
			private int hid = Tools.getScreenHeight(activity);
			int phoneteaHeight ;//高度
			// With m = allMargin, height = (hid - tabbarH)/2 - 2m and width = (height - 2m)/3*4 +
			// 2m in integer steps; e.g. hid 1080, tabbarH 80, m 5 give height 490 and width
			// 160*4+10 = 650.
			int phoneteaWidth = ( ( phoneteaHeight =(hid-tabbarH)/2-((TKBaseActivity)activity).allMargin*2 )-((TKBaseActivity)activity).allMargin*2)/3*4+((TKBaseActivity)activity).allMargin*2;
			int  teaWidth =Tools.isPad(activity)? (wid-((TKBaseActivity)activity).allMargin*2)/4:phoneteaWidth; 
			// In layout states 5 and 6 the height is (hid - tabbarH - 6m)/5.5 truncated, e.g.
			// 970/5.5 gives 176; otherwise it is a 4:3 height from teaWidth plus 2m. The state is
			// read once here.
			int  teaHeight =mLayoutState ==5|| mLayoutState==6?(int)( (hid-tabbarH-((TKBaseActivity)activity).allMargin*6)/5.5 ):( (teaWidth -((TKBaseActivity)activity).allMargin*2)/4*3 )+((TKBaseActivity)activity).allMargin*2; //高度
			// The room user is resolved once at install time, so role checks later use this user's
			// values as they were then.
			RoomUser roomUser = TKRoomManager.getInstance().getUser(userId);
			// Tile size captured on each press and used as the tile's extent when clamping moves.
			int videoH=0;
			int videoW=0;
			@Override
			public boolean onTouch( View v, MotionEvent event) {
				// The tile is looked up again on every event; once it is no longer in videoItems,
				// touches are ignored.
				if (videoItems.indexOf(videoItem)>= 0) {
					videoItemToMany =videoItems.get(videoItems.indexOf(videoItem));
				} else{
					return false;
				}
				// Touches are ignored before class begins, for a local user of role 4, in layout
				// states 2 and 3, and for a local role 2 or 6 on a tile still in the default
				// state.
				if( !RoomSession.isClassBegin ){
					return false;
				}
				if( TKRoomManager.getInstance().getMySelf().role == 4){
					return false;
				}
				if(mLayoutState == 2 || mLayoutState == 3){
					return false ;
				}
				if( !isTeacherMyself()&&isStudentMyself()&&videoItemToMany.videoState == VideoItemToMany.VideoState.defult){
					return false ;
				}
				// Current raw position, used by MOVE to compute the step since the last event.
				float eventRawX1 = event.getRawX();
				float  eventRawY1 =event.getRawY();
				int action = event.getAction();
				switch (action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mode = DRAG;
					isClick=true;
					evenRawX = event.getRawX();
					eventRawY = event.getRawY();	
					eventX = event.getX();
					eventY = event.getY();

					videoH = videoItemToMany.parent.getHeight() ; //获取高
					videoW = videoItemToMany.parent.getWidth() ; //获取宽
					// For a local role 0, or a local role 2 or 6 on a moved tile, the press arms
					// the 400 ms timer and returns false so the view's own touch handling also
					// sees the press.
					if(isTeacherMyself()||(isStudentMyself()&&videoItemToMany.videoState != VideoItemToMany.VideoState.defult)){
						runnable = setCanMovieStatus(videoItemToMany,400);
						// When the pager is open and the tile has a non-zero role and is not in
						// the Move state, the tile is taken out of the pager and added to
						// rel_students at the same screen spot, with pager scrolling locked.
						if( isTeacherMyself() && videoItemToMany.videoState != VideoItemToMany.VideoState.Move && VideoViewPagerManager.getInstance().isOpenViewPager()) {
							if(VideoViewPagerManager.getInstance().isOpenViewPager()&&videoItemToMany.role != 0){
								//此处是学生视频列表进行弹起来时的处理
								vpVideolist.setNoScroll(true);
								TkVideoViewCatchUtils.getmInstance().removeSelfFromParent(videoItemToMany.parent);
								rel_students.addView(videoItemToMany.parent);
								VideoViewPagerManager.getInstance().onShowPlaceView(videoItemToMany.page,videoItemToMany.number,View.VISIBLE);
								// Raw minus local offset is the tile's screen corner; allMargin,
								// the status bar height when isHaiping is set, and tabbarH are
								// taken off to get its position inside rel_students.
								LayoutZoomOrIn.layoutVideo(
										videoItemToMany,
										(int) (evenRawX - eventX)-((TKBaseActivity)activity).allMargin- (((TKBaseActivity)activity).isHaiping ? ((TKBaseActivity)activity).heightStatusBar : 0),
										(int) (eventRawY - eventY -tabbarH)-((TKBaseActivity)activity).allMargin);
								videoItemToMany.parent.requestLayout();
							}
						}
						return false;
					}
					// Users reaching this point neither armed a timer nor were filtered above, so
					// they go on only if canMove is already set.
					if(!videoItemToMany.canMove){
						return false;
					}
					break;
				case MotionEvent.ACTION_UP:
					float eventRawX2 = event.getRawX();
					float eventRawY2 = event.getRawY();
					// Cancels a long-press that has not fired yet, so a short tap never arms the
					// tile.
					videoItemToMany.view_choose_selected.removeCallbacks(runnable);
					if (vpVideolist != null) {
						vpVideolist.setNoScroll(false);
					}
					// A release within 15 raw px on both axes with no drag counts as a click; the
					// pager update is posted so it runs after the click handling, putting a
					// default tile with a non-zero role back into its pager slot.
					if (isClick && Math.abs(eventRawY2 - eventRawY) < 15
							&& Math.abs(eventRawX2 - evenRawX) < 15) {
						v.performClick();
						// 点击放大执行此处
						videoItemToMany.canMove = false;
						mode = NONE;
						rel_students.post(new Runnable() {
							@Override
							public void run() {
								if (VideoViewPagerManager.getInstance().isOpenViewPager()) {
									if (VideoViewPagerManager.getInstance().isOpenViewPager() && videoItem.videoState  == VideoItemToMany.VideoState.defult&&roomUser.role!=0 ) {
										VideoViewPagerManager.getInstance().onShowPlaceView(videoItem.page,videoItem.number,View.GONE);
										VideoViewPagerManager.getInstance().addView(videoItemToMany,videoItemToMany.page,videoItemToMany.number);
									}
									videoItem.view_choose_selected.setVisibility(View.GONE);
								}
							}
						});
						return  true ;
					}
					videoItemToMany.parent.setAlpha(1.0f);
					if( mode== DRAG ){
						// The selection marker is hidden here for roles 1 and 2, and for role 0
						// only on a phone.
						if((roomUser.role == 0 && !Tools.isPad(activity))||roomUser.role == 2|| roomUser.role == 1) {
							videoItemToMany.view_choose_selected.setVisibility(View.GONE);
						}
						// The long-press never fired, so the tile was only pressed; if it had been
						// lifted into rel_students from the pager it is put back, and nothing else
						// changes.
						if(! videoItemToMany.canMove ){
							if ((videoItemToMany.parent.getParent() != null) &&(videoItemToMany.parent.getParent() == rel_students)&&videoItemToMany.videoState == VideoItemToMany.VideoState.defult && videoItemToMany.role != 0 &&VideoViewPagerManager.getInstance().isOpenViewPager()) {
								VideoViewPagerManager.getInstance().onShowPlaceView(videoItemToMany.page,videoItemToMany.number,View.GONE);
								VideoViewPagerManager.getInstance().addView(videoItemToMany,videoItemToMany.page,videoItemToMany.number);
							}
							videoItemToMany.canMove = false;
							mode = NONE;
							isClick=true;
							return true ;
						}
						videoItemToMany.canMove = false;

						RelativeLayout.LayoutParams par=(RelativeLayout.LayoutParams)videoItemToMany.parent.getLayoutParams();

						// The two flags come from where the released tile lies against rel_wb; a
						// set flag keeps the tile free, while two clear flags return it to its
						// list.
						boolean stuOutWB = false;
						boolean teacherOutWB = false ;
						//拖动弹回舞台
						switch (((TKBaseActivity)activity).mLayoutState){
							// Layout 1: role 0 needs its left at or past the board's left; roles 1
							// and 2 need, on a phone, a left past the board's left, on a pad a
							// bottom below its topMargin and above the board's bottom.
							case 1:
								if(roomUser.role ==0 && videoItemToMany.parent.getLeft() >= rel_wb.getLeft() ){
									teacherOutWB = true ;
								} else {
									teacherOutWB = false ;
								}
								if((roomUser.role == 2 || roomUser.role == 1)){
									if(!Tools.isPad(activity) ? videoItemToMany.parent.getLeft() > rel_wb.getLeft() : (par.topMargin < videoItemToMany.parent.getBottom() && videoItemToMany.parent.getBottom() < rel_wb.getBottom())){
										stuOutWB = true ;
									}else{
										stuOutWB = false ;
									}
								}

								break;
							// Layout 5 only checks the top against the board's top less two
							// allMargin, and layout 6 the bottom against topMargin and the board's
							// bottom, whatever the role.
							case 5:
								if( videoItemToMany.parent.getTop() > rel_wb.getTop() - ((TKBaseActivity)activity).allMargin*2 ){
									stuOutWB = true ;
								}
								break;
							case 6:
								if(par.topMargin < videoItemToMany.parent.getBottom() && videoItemToMany.parent.getBottom() < rel_wb.getBottom()){
									stuOutWB = true ;
								}
								break;
							// Other layouts: roles 1 and 2 need the right edge within the board's
							// right on a phone or the bottom above the board's bottom on a pad;
							// role 0 needs the right edge within the board's right.
							default:
								if((roomUser.role == 2 || roomUser.role == 1 )){
									if(!Tools.isPad(activity) ? videoItemToMany.parent.getRight() <= rel_wb.getRight() : (videoItemToMany.parent.getBottom() < rel_wb.getBottom() )){
										stuOutWB = true ;
									}else{
										stuOutWB = false ;
									}
								}
								if(roomUser.role ==0 && videoItemToMany.parent.getRight() <= rel_wb.getRight()){
									teacherOutWB = true ;
								}
								break;
						}
						// Clear flags and local role 0: a collected tile is dropped from
						// msgVideoCollction and the change and scale are sent, then the tile goes
						// back to the pager or, if detached, to rel_students.
						if(!stuOutWB && !teacherOutWB ){
							if (isTeacherMyself()) {
								if(videoItemToMany.videoState == VideoItemToMany.VideoState.VideoCollection){
									((OneToManyActivity)activity).msgVideoCollction.put(videoItemToMany.peerid, false);
									VideoCollectionUtil.getInstance().onPubmsgVideoCollection(((OneToManyActivity)activity).msgVideoCollction);
									SendingSignalling.getInstance().sendScaleVideoItem(videoItems,true,((OneToManyActivity)activity).printHeight);
								}
								if( (VideoViewPagerManager.getInstance().isOpenViewPager()&&videoItemToMany.role != 0)){
									VideoViewPagerManager.getInstance().onShowPlaceView(videoItemToMany.page,videoItemToMany.number,View.GONE);
									VideoViewPagerManager.getInstance().addView(videoItemToMany,videoItemToMany.page,videoItemToMany.number);
								}else if(videoItemToMany.parent.getParent() ==null&& (!VideoViewPagerManager.getInstance().isOpenViewPager()||videoItemToMany.role == 0)){
									// With more than two children the tile is inserted below the
									// last two, e.g. 5 children give index 3, so those two stay
									// drawn on top.
									if(rel_students.getChildCount() - 2 >0 ){
										rel_students.addView(videoItemToMany.parent,rel_students.getChildCount() - 2);
									}else{
										rel_students.addView(videoItemToMany.parent);
									}
								}
								videoItemToMany.videoState = VideoItemToMany.VideoState.defult;
							}
						}else if(isTeacherMyself() && videoItemToMany.videoState == VideoItemToMany.VideoState.defult){
							if(videoItemToMany.peerid.contains(":")){
								if( !TextUtils.isEmpty(videoItemToMany.tk_maincamera)){
									if(roomUser.getPublishState() ==2){
										DoubleShotUtils.getInstance().pushNewStateMain(roomUser,"__all",3);
									}else if( roomUser.getPublishState() == 4 ) {
										DoubleShotUtils.getInstance().pushNewStateMain(roomUser,"__all",1);
									}
								}else if(!TextUtils.isEmpty(videoItemToMany.tk_vicecamera)){
									if( roomUser.getPublishState() == 2){
										DoubleShotUtils.getInstance().pushNewStateVice(roomUser,"__all",3);
									}else if( roomUser.getPublishState() == 4 ) {
										DoubleShotUtils.getInstance().pushNewStateVice(roomUser,"__all",1);
									}
								}
							}else{
								if(roomUser.getPublishState() == 2 ){
									TKRoomManager.getInstance().changeUserProperty(roomUser.peerId,"__all","publishstate", 3);
								}else if( roomUser.getPublishState() == 4 ) {
									TKRoomManager.getInstance().changeUserProperty(roomUser.peerId,"__all","publishstate", 1);
								}
							}
						}
						// The peer is recorded only when screenID already has entries and the tile
						// is no longer in the default state.
						if((screenID.size()>0) &&(!screenID.contains(videoItemToMany.peerid)&&videoItemToMany.videoState != VideoItemToMany.VideoState.defult)){
							screenID.add(videoItemToMany.peerid);
						}
						// Runs after either branch; after a return the state is already defult, so
						// only the move broadcast applies, while a set flag first marks the tile
						// Move.
						if (isTeacherMyself()) {
							if(videoItemToMany.videoState == VideoItemToMany.VideoState.VideoCollection){
								((OneToManyActivity)activity).msgVideoCollction.put(videoItemToMany.peerid, false);
								VideoCollectionUtil.getInstance().onPubmsgVideoCollection(((OneToManyActivity)activity).msgVideoCollction);
								SendingSignalling.getInstance().sendScaleVideoItem(videoItems,true,((OneToManyActivity)activity).printHeight);
							}
							if( stuOutWB || teacherOutWB )
								videoItemToMany.videoState = VideoItemToMany.VideoState.Move;
							SendingSignalling.getInstance().sendStudentMove(videoItems,false,rel_wb);
						}
					}else if( mode == ZOOM){
						// A pinch that never got its long-press arming ends here with no layout
						// change.
						if( !videoItemToMany.canMove ){
							mode = NONE;
							isClick=true;
							return true ;
						}
						//缩放时弹回舞台
						RelativeLayout.LayoutParams par=(RelativeLayout.LayoutParams)videoItemToMany.parent.getLayoutParams();
						boolean stuOutWB = false;
						boolean teacherOutWB = false ;
						switch (((TKBaseActivity)activity).mLayoutState){
							case 1:
								if(roomUser.role ==0 && videoItemToMany.parent.getLeft() >= rel_wb.getLeft() ){
									teacherOutWB = true ;
								} else {
									teacherOutWB = false ;
								}
								if((roomUser.role == 2 || roomUser.role == 1 )){
									if(!Tools.isPad(activity) ? videoItemToMany.parent.getLeft() > rel_wb.getLeft() : (par.topMargin < videoItemToMany.parent.getBottom() && videoItemToMany.parent.getBottom() < rel_wb.getBottom())){
										stuOutWB = true ;
									}else{
										stuOutWB = false ;
									}
								}
								break;
							case 5:
								if( videoItemToMany.parent.getTop() > rel_wb.getTop() - ((TKBaseActivity)activity).allMargin*2){
									stuOutWB = true ;
								}
								break;
							case 6:
								if( par.topMargin < videoItemToMany.parent.getBottom() && videoItemToMany.parent.getBottom() < rel_wb.getBottom()){
									stuOutWB = true ;
								}
								break;
							default:
								if((roomUser.role == 2 || roomUser.role == 1 )){
									if(!Tools.isPad(activity) ? videoItemToMany.parent.getRight() <= rel_wb.getRight() : (videoItemToMany.parent.getBottom() < rel_wb.getBottom() )){
										stuOutWB = true ;
									}else{
										stuOutWB = false ;
									}
								}
								if(roomUser.role ==0 && videoItemToMany.parent.getRight() <= rel_wb.getRight()){
									teacherOutWB = true ;
								}
								break;
						}

						if(!stuOutWB && !teacherOutWB ){
							if (isTeacherMyself()) {
								if( (VideoViewPagerManager.getInstance().isOpenViewPager()&&videoItemToMany.role != 0) ){
									VideoViewPagerManager.getInstance().onShowPlaceView(videoItemToMany.page,videoItemToMany.number,View.GONE);
									VideoViewPagerManager.getInstance().addView(videoItemToMany,videoItemToMany.page,videoItemToMany.number);
								}else if(videoItemToMany.parent.getParent() ==null&& (!VideoViewPagerManager.getInstance().isOpenViewPager()||videoItemToMany.role == 0)){
									if(rel_students.getChildCount() - 2 >0 ){
										rel_students.addView(videoItemToMany.parent,rel_students.getChildCount() - 2);
									}else{
										rel_students.addView(videoItemToMany.parent);
									}
								}
								videoItemToMany.videoState = VideoItemToMany.VideoState.defult;
								SendingSignalling.getInstance().sendStudentMove(videoItems,false,rel_wb);
							}
						}else{
							// A tile whose top is above the board is pushed down so its top margin
							// is the board's top less allMargin.
							if( videoItemToMany.parent.getTop()< rel_wb.getTop()){
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)(videoItemToMany.parent.getLayoutParams());
								params.topMargin = rel_wb.getTop() - ((TKBaseActivity)activity).allMargin   ;
								videoItemToMany.parent.setLayoutParams(params);
							}
							if (isTeacherMyself()) {
								// For a local role 0, after 500 ms the tile is set to Move,
								// dropped from any collection, and its position and scale are
								// broadcast; onTick does nothing since only the end matters.
								CountDownTimer countDownTimer = new CountDownTimer(500, 500) {
									@Override
									public void onTick(long millisUntilFinished) {
									}

									@Override
									public void onFinish() {
										if(videoItemToMany.videoState == VideoItemToMany.VideoState.VideoCollection){
											((OneToManyActivity)activity).msgVideoCollction.put(videoItemToMany.peerid, false);
											VideoCollectionUtil.getInstance().onPubmsgVideoCollection(((OneToManyActivity)activity).msgVideoCollction);
										}
										videoItemToMany.videoState = VideoItemToMany.VideoState.Move;
										SendingSignalling.getInstance().sendStudentMove(videoItems,true,rel_wb);
										SendingSignalling.getInstance().sendScaleVideoItem(videoItems,true,printHeight);
									}
								};
								countDownTimer.start();
							}
							// 进入缩放的相关处理
							videoItemToMany.canMove = false;
						}
					}
					// Shared end of every release that did not return early: selection hidden,
					// gesture state and arming reset.
					videoItemToMany.view_choose_selected.setVisibility(View.GONE);
					mode = NONE;
					isClick=true;
					videoItemToMany.canMove = false;
					break ;
				// A cancel undoes the gesture: the timer is removed, and a tile lifted from the
				// pager but never set to Move is taken out of rel_students and put back into its
				// pager slot.
				case MotionEvent.ACTION_CANCEL:
					mode = NONE;
					videoItemToMany.view_choose_selected.removeCallbacks(runnable);
					videoItemToMany.view_choose_selected.setVisibility(View.GONE);
					videoItemToMany.canMove = false;
					if(isTeacherMyself()||(isStudentMyself()&&videoItemToMany.videoState == VideoItemToMany.VideoState.Move)){
						if(VideoViewPagerManager.getInstance().isOpenViewPager() && roomUser.role != 0 && videoItemToMany.videoState != VideoItemToMany.VideoState.Move && videoItemToMany.parent != null){
							if(videoItemToMany.parent.getParent() == rel_students){
								rel_students.removeView(videoItemToMany.parent);
								VideoViewPagerManager.getInstance().onShowPlaceView(videoItemToMany.page,videoItemToMany.number,View.GONE);
								VideoViewPagerManager.getInstance().addView(videoItemToMany,videoItemToMany.page,videoItemToMany.number);
							}
						}
						videoItemToMany.view_choose_selected.setVisibility(View.GONE);
					}
					if (vpVideolist != null) {
						vpVideolist.setNoScroll(false);
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// The first spacing between the two fingers is the baseline for the zoom
					// ratio.
					mode = ZOOM;
					beforeLenght = Tools.spacing(event);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {// 拖动
						if (videoItemToMany.canMove){
							isClick=false;
							// The step is the raw movement since the last event, added to the
							// tile's current layout position; e.g. left 100 with a 20 px move
							// gives 120, and the stored raw point is moved on so steps do not add
							// up twice.
							int movex = (int) (eventRawX1 - evenRawX);
							int movey = (int) (eventRawY1 - eventRawY);

							int left = videoItemToMany.parent.getLeft() + movex;
							int top = videoItemToMany.parent.getTop() + movey;

							evenRawX = eventRawX1;
							eventRawY = eventRawY1;

							//判断边界

							float minX = videoItemToMany.parent.getMeasuredWidth() == videoItemToMany.rel_group.getMeasuredWidth() ? ((TKBaseActivity)activity).allMargin : 0;
							if(((TKBaseActivity) activity).mLayoutState == 1 && (( Tools.isPad(activity) && roomUser.role == 2 )|| TKRoomManager.getInstance().getMySelf().role == 2)){
								minX = wid - rel_wb.getMeasuredWidth() - ((TKBaseActivity)activity).allMargin * 2 ;
							}
							// The right bound is the screen width less three allMargin, widened to
							// one allMargin in layout 1, or set to the board width plus two
							// allMargin outside layout 1 for role 2.
							float maxX =  (wid -((TKBaseActivity)activity).allMargin*3);
							if(((TKBaseActivity) activity).mLayoutState == 1){
								maxX = (wid - ((TKBaseActivity)activity).allMargin) ;
							}else{
								if(( Tools.isPad(activity) && roomUser.role == 2 ) || TKRoomManager.getInstance().getMySelf().role == 2){
									maxX = rel_wb.getMeasuredWidth() + ((TKBaseActivity)activity).allMargin * 2 ;
								}
							}
							float minY = videoItemToMany.parent.getMeasuredWidth() == videoItemToMany.rel_group.getMeasuredWidth() ? ((TKBaseActivity)activity).allMargin : 0 ;
							if(((TKBaseActivity)activity).mLayoutState == 5 && TKRoomManager.getInstance().getMySelf().role != 0 ){
								minY = rel_wb.getTop() ;
							}
							float maxY;
							// Outside layouts 5 and 6, for a local role 2 or a tile user of role
							// 0, the bottom bound is the board's bottom; otherwise it is the
							// screen height less tabbarH and two allMargin, and in layout 6 a
							// local role 2 or 6 also loses teaHeight.
							if( ((TKBaseActivity)activity).mLayoutState != 5 && ((TKBaseActivity)activity).mLayoutState != 6 && (TKRoomManager.getInstance().getMySelf().role == 2 || roomUser.role == 0) ){
								maxY = rel_wb.getBottom();
							}else{
								maxY = hid - tabbarH - ((TKBaseActivity)activity).allMargin*2 - (VideoTtemTouchEvent.isStudentMyself() && ((TKBaseActivity)activity).mLayoutState == 6 ? teaHeight : 0);
							}


							// Moves are applied only while the finger itself is within the bounds;
							// outside them the event is refused and the tile stays put.
							if (eventRawX1 >= minX &&  eventRawX1 <= maxX && eventRawY1 >= minY && eventRawY1 <= maxY){
								if(left <= minX){
									left = (int) minX  ;
								}
								if( top <= minY ){
									top = (int) minY ;
								}
								// Clamping keeps the whole tile inside: e.g. maxX 1000 and width
								// 300 turn a left of 750 into 700, and the same is done at the
								// bottom with the height.
								if(left + videoW >= maxX){
									left = (int) (maxX -videoW) ;  //最右
								}
								if(top + videoH >= (maxY)){
									top = (int) (maxY -videoH);//最下
								}
								// A tile smaller than the print size is laid out again before
								// moving: a Move tile keeps its captured size, any other tile gets
								// printWidth by printHeight.
								if( videoW < printWidth|| videoH < printHeight){
									if( ( videoItemToMany.videoState == VideoItemToMany.VideoState.Move  ) ){
										OneToManyFreeLayoutUtil.getInstance().doLayout(videoW, videoH, videoItemToMany,-1,-1,((TKBaseActivity)activity).allMargin);
									}else{
										OneToManyFreeLayoutUtil.getInstance().doLayout((int)printWidth, (int)printHeight, videoItemToMany,-1,-1,((TKBaseActivity)activity).allMargin);
									}
								}
								LayoutZoomOrIn.layoutVideo(videoItemToMany,left, top);
							}else{
								return false;
							}
						}else{
							// Before the long-press fires, a raw move of 5 px or more already
							// stops the release from counting as a click.
							if(Math.abs(event.getRawY()-eventRawY) >= 5 || Math.abs(event.getRawX()-evenRawX) >= 5){
								isClick=false;
							}
						}
					} else if (mode == ZOOM){//是缩放
						// Zoom is allowed only where the release would keep the tile free; layout
						// 5 here uses top plus allMargin at or past the board's top, unlike the
						// release rule.
						RelativeLayout.LayoutParams par=(RelativeLayout.LayoutParams)videoItemToMany.parent.getLayoutParams();
						boolean stuOutWB = false;
						boolean teacherOutWB = false ;
						switch (((TKBaseActivity)activity).mLayoutState){
							case 1:
								if(roomUser.role ==0 && videoItemToMany.parent.getLeft() >= rel_wb.getLeft() ){
									teacherOutWB = true ;
								}
								if((roomUser.role == 2 || roomUser.role == 1 )){
									if(!Tools.isPad(activity) ? videoItemToMany.parent.getLeft() > rel_wb.getLeft() : (par.topMargin < videoItemToMany.parent.getBottom() && videoItemToMany.parent.getBottom() < rel_wb.getBottom())){
										stuOutWB = true ;
									}
								}
								break;
							case 5:
								if( videoItemToMany.parent.getTop() + ((TKBaseActivity)activity).allMargin >= rel_wb.getTop() ){
									stuOutWB = true ;
								}
								break;
							case 6:
								if( par.topMargin < videoItemToMany.parent.getBottom() && videoItemToMany.parent.getBottom() < rel_wb.getBottom()){
									stuOutWB = true ;
								}
								break;
							default:
								if((roomUser.role == 2 || roomUser.role == 1 )){
									if(!Tools.isPad(activity) ? videoItemToMany.parent.getRight() <= rel_wb.getRight() : (videoItemToMany.parent.getBottom() < rel_wb.getBottom() )){
										stuOutWB = true ;
									}
								}
								if(roomUser.role ==0 && videoItemToMany.parent.getRight() <= rel_wb.getRight()){
									teacherOutWB = true ;
								}
								break;
						}
						if(!stuOutWB && !teacherOutWB){
							return false;
						}
						afterLenght = Tools.spacing(event);
						// Spacing changes of 5 px or less are skipped and the baseline kept, so
						// small moves add up until one passes the threshold; e.g. 200 to 250 gives
						// a ratio of 1.25.
						if (Math.abs(afterLenght - beforeLenght) > 5&& afterLenght != 0) {
							float gapLenght = afterLenght / beforeLenght;// 得到缩放倍数
							// Growing is always applied, shrinking only while the tile height is
							// at least printHeight.
							if(videoItemToMany.parent.getHeight() >= printHeight  ||  gapLenght > 1){
								LayoutZoomOrIn.zoomMouldVideoItem(videoItemToMany,gapLenght,rel_students,rel_wb,mLayoutState);
							}
							beforeLenght = afterLenght;
						}
					}
					break;
				}
				return true;
			}
		});
	}



	/**
	 * True only when the local user's role is 0.
	 */
	public static boolean isTeacherMyself() {
		return TKRoomManager.getInstance().getMySelf().role == 0;
	}

	/**
	 * True when the local user's role is 2 or 6.
	 */
	public static boolean isStudentMyself() {
		return TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 6;
	}

    /**
     * Posts a runnable on the selection view after the given delay; it sets canMove only if mode
     * is still not NONE, so a released gesture is not armed late, and shows the selection marker
     * for a local role 0. The runnable is returned so UP and CANCEL can remove it.
     */
    private static Runnable setCanMovieStatus(final VideoItemToMany videoItemToMany,long times) {
		Runnable runnable=new Runnable() {
			@Override
			public void run() {
				if( mode != NONE ){
					videoItemToMany.canMove = true;
					if(isTeacherMyself()) {
						videoItemToMany.view_choose_selected.setVisibility(View.VISIBLE);
					}
				}
			}
		};
		videoItemToMany.view_choose_selected.postDelayed(runnable,times);
		return runnable;
	}
}
