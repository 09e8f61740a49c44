package game;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.World;
import unnamed.BaseCanvas;
import unnamed.Effect;
import unnamed.GameRoot;
import unnamed.ProgressBar;

public abstract class GameScreen2 extends BaseCanvas {

	public static World world = null;
	private static Timer timer;
	private static TimerTask timerTask;

	public static int coins2 = 0;

	public static int bestLevel = 0;
	
	protected static Image bgImage;
	protected static Image backImage;
	protected static Image frameImage;
	
	public static boolean effectsOn = true;
	public static boolean flickerOn = true;

	protected Player2 player; //обьявить основного игрока
	protected static int world2; //для определения в каком мире персонаж

	protected static int wm;
	protected byte levelId;


	protected int CurPage;
	
	protected Gun gun;
	
	protected int coins;

	protected static GameRoot gui;

	protected static boolean[] achieved = new boolean[44];
	
	public static byte lastSlot = -1;
	private String show;
	
	private boolean isMessage = false;
	private byte PlayInSlot = 5;
	protected byte switchToSlot = -1;
	protected int selId;
	private int count;
	protected int[] itemIds;
	protected int difficulty = 1;
	protected static boolean busy = false;
	
/**
 * Shows one message or map slot chosen by menu and fills it from data and player state; -1 hides
 * every popup screen. data must have at least two characters for slots 0 and 1, or substring(0, 2)
 * throws.
 */
public final void showMenu(byte menu,String data) {
		show = data; //данные в зависимости от слота
		// lastSlot is static, so the slot shown last is shared by every instance of this screen.
		lastSlot = menu; //в переменную показанного сейчас указать слот
		switchToSlot = -1; //переключиться на нет слота
		
		//показать слот
		switch(lastSlot) {
		case -1:
			gui.show("msg", false);
			gui.show("map", false);
			gui.show("upexp", false);
			gui.show("reblood", false);
			gui.show("msgquick", false);
			gui.show("msgevolut", false);
			gui.show("msgblood", false);
			break;
		case 0:
			PlayInSlot = 0;
			gui.show("msg", true);
			  gui.getScreen("msg").getElement("st1").setEffect(Effect.FADE);
			  gui.getScreen("msg").getElement("st1").setDuration(100);
			  gui.getScreen("msg").getElement("st1").startEffect();
			  gui.getScreen("msg").getElement("ta0").setColor(0xffffff);
			  gui.getScreen("msg").getElement("st2").setColor(0xcccccc);
			
			// Text starting with this two-character prefix is placed 10 pixels further left (x 145
			// instead of 155).
			if(data.substring(0, 2).equals("\u5356\u4ef7")) {
				  gui.getScreen("msg").getElement("ta0").setX((short)(100+45));
			}
			else { //иначе
				  gui.getScreen("msg").getElement("ta0").setX((short)(100+55)); //центр текста по х
			 }
			   gui.getScreen("msg").getElement("ta0").setText(show);	
			break;
		case 1: 
			busy = true;
			isMessage = true;
			
			gui.show("msg", true);
			
				  gui.getScreen("msg").getElement("st1").setEffect(Effect.FADE);
				  gui.getScreen("msg").getElement("st1").setDuration(100);
				  gui.getScreen("msg").getElement("st1").startEffect();
				  
				  gui.getScreen("msg").getElement("ta0").setColor(0xffffff); //цвет текста
				  gui.getScreen("msg").getElement("st3").setColor(0xffffff);
				  gui.getScreen("msg").getElement("st4").setColor(0xffffff);
				  gui.getScreen("msg").getElement("ta0").setText(show);
				  
				  // Position of ta0 depends on the text: the load prompt gets x 213, the listed
				  // prefixes get 145, and everything else gets 155.
				  if(show.equals("\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c?")) { //если фраза равна "Загрузить?"
					  gui.getScreen("msg").getElement("ta0").setX((short)(100+113));
				  }else if (!data.substring(0, 2).equals("\u5356\u4ef7") && !data.startsWith(" \u043f\u0440\u043e\u0434.!")) {
					  gui.getScreen("msg").getElement("ta0").setX((short)(100+55));
				  }else { //если фраза начинается на "卖价" или на " прод.!"
					  gui.getScreen("msg").getElement("ta0").setX((short)(100+45));
				   }
				  // isMessage was set to true at the start of this case, so st5 is placed at x
				  // 193.
				  gui.getScreen("msg").getElement("st5").setY((short)195);
				  
				  if(isMessage) {
					  gui.getScreen("msg").getElement("st5").setX((short)193);
					  break;
				  }
				  gui.getScreen("msg").getElement("st5").setX((short)(100+261));
				  break;
				  
		case 2:
			PlayInSlot = 5;
			gui.show("msg", true);
			 gui.getScreen("msg").getElement("st1").setEffect(Effect.FADE);
			 gui.getScreen("msg").getElement("st1").setDuration(100);
			 gui.getScreen("msg").getElement("st1").startEffect();
			 gui.getScreen("msg").getElement("ta0").setColor(0xffffff);
			 gui.getScreen("msg").getElement("ta0").setX((short)(100+55));
			 gui.getScreen("msg").getElement("ta0").setText(show);
			break;
		case 3:
			PlayInSlot = 14;
			gui.show("upexp", true);
			  gui.getScreen("upexp").getElement("st1").setEffect(Effect.FADE);
			  gui.getScreen("upexp").getElement("st1").setDuration(100);
			  gui.getScreen("upexp").getElement("st1").startEffect();

			  gui.getScreen("upexp").getElement("st3").setText(formatNumber(player.getCurrentLevelMin()));

			  gui.getScreen("upexp").getElement("st3").setColor(0xFFFF33);	
			  gui.getScreen("upexp").getElement("st2").setColor(0xFFFF33);	
			  gui.getScreen("upexp").getElement("st6").setColor(0xcccccc);
			  gui.getScreen("upexp").getElement("st5").setFrame(0, player.getLevelParam());
			  // Hides st2 through st6 after they were coloured and framed above. The loop bound is
			  // exclusive, so it stops at st6.
			  for(int i=2;i<7;i++) gui.getScreen("upexp").getElement(new StringBuffer().append("st").append(i).toString()).setVisible(false);
				 			   
			// Only the first matching level reached unlocks an achievement on each call. Each
			// check skips achievements already in achieved.
			if(player.levelIndex==3&&!achieved[39])        unlockAchievement((byte)39);
			else 	if(player.levelIndex==6&&!achieved[40])        unlockAchievement((byte)40);
			else 	if(player.levelIndex==10&&!achieved[41])        unlockAchievement((byte)41);
			else 	if(player.levelIndex==13&&!achieved[42])        unlockAchievement((byte)42);
			else 	if(player.levelIndex==17&&!achieved[43])        unlockAchievement((byte)43);
			break;
			
		case 4:
			gui.show("world", false);
			gui.show("map", true);
			// The map frame is offset by the world index, for example frame 205 for world 1.
			gui.getScreen("map").getElement("st1").setFrame(0, 204 + world2);
			for(int i=4;i<12;i++) gui.getScreen("map").getElement(new StringBuffer().append("st").append(i).toString()).setVisible(false);
			gui.getScreen("map").getElement("st12").setText("\u041c\u0435\u043d\u044e");
			gui.getScreen("map").getElement("st12").setColor(0xffffff);
			gui.getScreen("map").getElement("st12").setVisible(true);
			// Each world has its own marker positions for mapPosition. A value with no branch
			// leaves st2 where it was.
			if(world2 == 0) {
				if(player.mapPosition == 0) {
					gui.getScreen("map").getElement("st2").setX((short)99);
					gui.getScreen("map").getElement("st2").setY((short)131);
				} else if(player.mapPosition == 1) {
					gui.getScreen("map").getElement("st2").setX((short)205);
					gui.getScreen("map").getElement("st2").setY((short)101);
				} else if(player.mapPosition == 2) {
					gui.getScreen("map").getElement("st2").setX((short)311);
					gui.getScreen("map").getElement("st2").setY((short)131);
				}
				// The smaller wm is, the more of this world's elements are shown. Each threshold
				// breaks out so only one tier applies, and at wm of 20 or more none are shown.
				if(wm < 10) {
					gui.getScreen("map").getElement("st4").setVisible(true);
					gui.getScreen("map").getElement("st5").setVisible(true);
					break;
				}
				if(wm < 20) {
					gui.getScreen("map").getElement("st5").setVisible(true);
				}
				break;
			}
			if(world2 == 1) {
				if(player.mapPosition == 0) {
					gui.getScreen("map").getElement("st2").setX((short)208);
					gui.getScreen("map").getElement("st2").setY((short)99);
				} else if(player.mapPosition == 1) {
					gui.getScreen("map").getElement("st2").setX((short)175);
					gui.getScreen("map").getElement("st2").setY((short)165);
				} else if(player.mapPosition == 2) {
					gui.getScreen("map").getElement("st2").setX((short)310);
					gui.getScreen("map").getElement("st2").setY((short)165);
				}
				if(wm < 10) {
					gui.getScreen("map").getElement("st6").setVisible(true);
					gui.getScreen("map").getElement("st7").setVisible(true);
					break;
				}
				if(wm < 20) {
					gui.getScreen("map").getElement("st7").setVisible(true);
				}
				break;
			}
			if(world2 == 2) {
				if(player.mapPosition == 0) {
					gui.getScreen("map").getElement("st2").setX((short)98);
					gui.getScreen("map").getElement("st2").setY((short)129);
				} else if(player.mapPosition == 1) {
					gui.getScreen("map").getElement("st2").setX((short)259);
					gui.getScreen("map").getElement("st2").setY((short)100);
				} else if(player.mapPosition == 2) {
					gui.getScreen("map").getElement("st2").setX((short)295);
					gui.getScreen("map").getElement("st2").setY((short)163);
				} else if(player.mapPosition == 3) {
					gui.getScreen("map").getElement("st2").setX((short)188);
					gui.getScreen("map").getElement("st2").setY((short)163);
				}
				if(wm < 10) {
					gui.getScreen("map").getElement("st8").setVisible(true);
					gui.getScreen("map").getElement("st9").setVisible(true);
					gui.getScreen("map").getElement("st10").setVisible(true);
					gui.getScreen("map").getElement("st11").setVisible(true);
					break;
				}
				if(wm < 20) {
					gui.getScreen("map").getElement("st10").setVisible(true);
					gui.getScreen("map").getElement("st11").setVisible(true);
					break;
				}
				// World 2 has a third tier, so at wm of 30 or more none of st8 to st11 are shown.
				if(wm < 30) {
					gui.getScreen("map").getElement("st11").setVisible(true);
				}
			}
			break;
			
		case 5:
			{
				selId = 0;
				gui.show("msgevolut", true);
				gui.getScreen("msgevolut").getElement("st2").setEffect(Effect.FADE);
				gui.getScreen("msgevolut").getElement("st2").setDuration(100);
				gui.getScreen("msgevolut").getElement("st2").startEffect();
				int i = 0;
				//найти строку таблицы эволюции для текущего оружия
				while(i < tables[8].length) {
					if(tables[8][i][0] != gun.gunType) {
						i++;
						continue;
					}
					// Example: a row {gunType, 12, 15} gives count 2 and itemIds {12, 15}. The
					// st6, st7, ... elements show one entry per item id.
					count = tables[8][i].length - 1;
					itemIds = new int[count];
					for(int j = 0; j < count; j++) {
						itemIds[j] = tables[8][i][j + 1];
						// In world 0, the second item of the first table row uses the next frame
						// after the one stored in column 17.
						if(world2 == 0 && i == 0 && j == 1) {
							gui.getScreen("msgevolut").getElement(new StringBuffer().append("st").append(j + 6).toString())
									.setFrame(0, tables[1][itemIds[j]][17] + 1);
						} else {
							gui.getScreen("msgevolut").getElement(new StringBuffer().append("st").append(j + 6).toString())
									.setFrame(0, tables[1][itemIds[j]][17]);
						}
					}
					// With only one item, st7 gets frame -1 so no second option is drawn.
					if(count == 1) {
						gui.getScreen("msgevolut").getElement("st7").setFrame(0, -1);
					}
					gui.getScreen("msgevolut").getElement("st8").setColor(0xffffff);
					gui.getScreen("gunup").getElement("ta0").setVisible(false);
					gui.getScreen("msgevolut").getElement("ta0").setColor(0xFEFEFE);
					// selId was reset to 0 above, so the label and cursor start on the first item.
					// The cursor y is 150 + 34 * selId, for example 184 for the second item.
					gui.getScreen("msgevolut").getElement("ta0").setLabel(formatNumber(tables[1][itemIds[selId]][18]));
					gui.getScreen("msgevolut").getElement("st5").setY((short)(150 + 34 * selId));
					gui.getScreen("msgevolut").getElement("st4").setFrame(0, tables[1][itemIds[selId]][16]);
					break;
				}
				// These hides run even when a matching row was found, because the break above only
				// leaves the while loop.
				gui.getScreen("msgevolut").getElement("st1").setVisible(false);
				for(int j = 3; j < 9; j++) {
					// j == 3 hides ta0 instead of st3, so st3 stays visible.
					if(j != 3) {
						gui.getScreen("msgevolut").getElement(new StringBuffer().append("st").append(j).toString()).setVisible(false);
					} else {
						gui.getScreen("msgevolut").getElement("ta0").setVisible(false);
					}
				}
				gui.getScreen("gunup").getElement("ta0").setLabel("");
				break;
			}
			
		case 6:
			gui.show("reblood", true);
			  gui.getScreen("reblood").getElement("st1").setEffect(Effect.FADE);
			  gui.getScreen("reblood").getElement("st1").setDuration(100);
			  gui.getScreen("reblood").getElement("st1").startEffect();  
			  gui.getScreen("reblood").getElement("st2").setColor(0xffffff);	
			  gui.getScreen("reblood").getElement("st3").setColor(0xffffff);	
			  gui.getScreen("reblood").getElement("st5").setColor(0xffffff);	
			  gui.getScreen("reblood").getElement("st6").setColor(0xffffff);	
			  gui.getScreen("reblood").getElement("st5").setText(show);	
			  ((ProgressBar)gui.getScreen("reblood").getElement("gu0")).setStyle((byte)2);
			  ((ProgressBar)gui.getScreen("reblood").getElement("gu0")).setMax((long)player.getMaxHp());
			  ((ProgressBar)gui.getScreen("reblood").getElement("gu0")).setValue((long)player.getHp((byte)0));
			break;
			
		case 7:
			  // difficulty is reset to 1 each time this slot opens. The text, jump-force figure
			  // and preview bar all scale from it.
			  difficulty = 1;
			gui.show("msgblood", true);
			  gui.getScreen("msgblood").getElement("st1").setEffect(Effect.FADE);
			  gui.getScreen("msgblood").getElement("st1").setDuration(100);
			  gui.getScreen("msgblood").getElement("st1").startEffect();  
			  gui.getScreen("msgblood").getElement("st2").setColor(0xffffff);	
			  gui.getScreen("msgblood").getElement("st3").setColor(0xffffff);	
			  gui.getScreen("msgblood").getElement("st8").setColor(0xffffff);	
			  gui.getScreen("msgblood").getElement("st2").setText(formatText(323,difficulty));	
			  System.out.println("MSG_BLOOD  x:"+gui.getScreen("msgblood").getElement("st2").getX());
			  gui.getScreen("msgblood").getElement("st3").setText((int)player.getHp((byte)0)+" / "+player.getMaxHp());
			  gui.getScreen("msgblood").getElement("st8").setText(formatText(336,difficulty*player.jumpForce));	
			  ((ProgressBar)gui.getScreen("msgblood").getElement("gu0")).setMax((long)player.getMaxHp());
			  ((ProgressBar)gui.getScreen("msgblood").getElement("gu0")).setValue((long)player.getHp((byte)0)+difficulty);
			  ((ProgressBar)gui.getScreen("msgblood").getElement("gu1")).setMax((long)player.getMaxHp());
			  ((ProgressBar)gui.getScreen("msgblood").getElement("gu1")).setValue((long)player.getHp((byte)0));
			  
			  gui.getScreen("ready").getElement("st12").setVisible(true);
			  // Refreshes the coin count on the "ready" screen while this popup is open.
			  gui.getScreen("ready").getElement("st14").setAnchoredText(28, ""+player.coins, 9, 14);
			   
			   gui.getScreen("msgblood").getElement("st4").setVisible(false);
			   gui.getScreen("msgblood").getElement("st5").setVisible(false);
			break;
			
		case 8:
			gui.show("msg", true);
			gui.getScreen("msg").getElement("st1").setEffect(Effect.FADE);
			gui.getScreen("msg").getElement("st1").setDuration(100);
			gui.getScreen("msg").getElement("st1").startEffect();
			gui.getScreen("msg").getElement("ta0").setColor(0xffffff);
			gui.getScreen("msg").getElement("ta0").setX((short)(100+55));
			gui.getScreen("msg").getElement("ta0").setText(show);
			break;
		case 9:
			PlayInSlot = 1;
			gui.show("msg", true);
			 gui.getScreen("msg").getElement("st1").setEffect(Effect.FADE);
			 gui.getScreen("msg").getElement("st1").setDuration(100);
			 gui.getScreen("msg").getElement("st1").startEffect();
			 gui.getScreen("msg").getElement("ta0").setColor(0xffffff);
			 gui.getScreen("msg").getElement("st2").setColor(0xcccccc);
			 gui.getScreen("msg").getElement("ta0").setX((short)(100+55));
			 gui.getScreen("msg").getElement("ta0").setText(show);
			break;
		default:
			break;
		}
		
		//скрыть элементы окна сообщения
		gui.getScreen("msg").getElement("ta0").setVisible(false);
		// This runs after the switch for every slot, so ta0 and st2 to st5 of "msg" end up hidden
		// even when a case above has just set them up.
		gui.getScreen("msg").getElement("st2").setVisible(false);
		gui.getScreen("msg").getElement("st3").setVisible(false);
		gui.getScreen("msg").getElement("st4").setVisible(false);
		gui.getScreen("msg").getElement("st5").setVisible(false);
	}
	
	}
