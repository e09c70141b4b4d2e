/*
 * Animates a three-card reward roll on the client. start records the data and result packets with
 * a start time and picks each card's reward index from the result grid. Each render call then
 * derives the whole visual state from the elapsed time: cards spin, lock one by one at fixed
 * times, and after the SpinTiming popup time each is revealed in turn with a scale-and-fade.
 * render also latches the done flag and stores the collect button's rectangle, which clickCollect
 * hit-tests, so a click can only succeed after render has drawn the button.
 */
package com.ralverix.townextend.client.spins;

import com.ralverix.townextend.packets.spins.SpinDataPacket;
import com.ralverix.townextend.packets.spins.SpinResultPacket;
import com.ralverix.townextend.spins.SpinTiming;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_4587;

@Environment(EnvType.CLIENT)
public final class SpinsRoll {
    /**
     * The prize array, the lockAt cases and the three-slot grid mapping all assume exactly three
     * cards.
     */
    public static final int CARDS = 3;
    /**
     * Card sizes in GUI units; the row spans 3*116+2*12 = 372, so render starts it at cx-186.
     */
    private static final float CARD_W = 116, CARD_H = 145, GAP = 12;

    private SpinDataPacket data;
    private SpinResultPacket result;
    private long start;
    /**
     * done latches once the last reveal finishes so the completion sound plays a single time;
     * collected is set only by clickCollect and ends active().
     */
    private boolean tension, done, collected;
    private final int[] prize = new int[CARDS];
    /**
     * Count of locked cards seen on the previous frame, so a lock sound plays only when the count
     * rises.
     */
    private int locked;
    /**
     * Written by render each frame while done and read by clickCollect, so the hit test matches
     * the button last drawn.
     */
    private float collectX, collectY, collectW, collectH;

    /**
     * True from start until the reward is collected or clear drops the result.
     */
    public boolean active(){return result!=null&&!collected;}

    public void clear(){data=null;result=null;done=false;collected=false;locked=0;}

    /**
     * Cards 0, 1 and 2 read grid indexes 1, 4 and 7; a null or short grid yields index 0, which
     * entry later clamps into the rewards list.
     */
    public void start(SpinDataPacket data, SpinResultPacket result){
        this.data=data; this.result=result; this.start=class_156.method_658(); this.tension=result.tension();
        this.done=false; this.collected=false; this.locked=0;
        //each card takes the middle entry of its three-slot group in the grid
        int[]g=result.grid(); for(int i=0;i<CARDS;i++){int k=1+i*3; prize[i]=(g!=null&&k<g.length)?g[k]:0;}
    }

    private long elapsed(){return class_156.method_658()-start;}

    /**
     * Card 0 locks at 1150, card 1 at 1950 and card 2 at 2750; tension adds 900 to the last card
     * only, giving 3650.
     */
    private long lockAt(int i){
        return switch(i){case 0-> 1150L;case 1-> 1950L;default-> 2750L+(tension?900L:0L);};
    }

    private long popupAt(){return SpinTiming.popupAt(tension);}

    /**
     * Clamps n into the list, so with 5 rewards n=9 gives index 4 and n=-2 gives index 0; null
     * only when there is no data or the list is empty.
     */
    private SpinDataPacket.Entry entry(int n){
        if(data==null||data.rewards().isEmpty())return null;
        List<SpinDataPacket.Entry>r=data.rewards(); return r.get(Math.max(0,Math.min(r.size()-1,n)));
    }

    /**
     * Keeps the entries of cards whose pulseColor is nonzero; if two cards hold the same index,
     * that entry appears twice.
     */
    public List<SpinDataPacket.Entry> celebratedPrizes(){
        List<SpinDataPacket.Entry>out=new ArrayList<>();
        for(int i=0;i<CARDS;i++){
            SpinDataPacket.Entry e=entry(prize[i]);
            if(e!=null&&SpinsTheme.pulseColor(e.rarity(),e.limit()>0)!=0)out.add(e);
        }
        return out;
    }

    public void render(class_332 g, float cx, float cy, double mx, double my){
        if(result==null)return; long t=elapsed(); boolean reveal=t>=popupAt();
        float total=CARD_W*3+GAP*2, x0=cx-total/2f, y0=cy-CARD_H/2f+4;
        SpinsTheme.title(g,reveal?"YOUR 3 REWARDS":"ROLLING REWARDS",cx,y0-44,1.5f,-665989);
        int nowLocked=0;
        for(int i=0;i<CARDS;i++){
            float x=x0+i*(CARD_W+GAP);long lock=lockAt(i);boolean isLocked=t>=lock;if(isLocked)nowLocked++;
            card(g,i,x,y0,t,lock,isLocked,reveal);
        }
        // Pitch rises per lock: 0.9, 1.15, then 1.4. If two cards lock within one frame, a single
        // sound plays at the higher pitch.
        if(nowLocked>locked){locked=nowLocked;SpinsTheme.sound((class_3414)class_3417.field_14793.comp_349(),0.9f+0.25f*(locked-1));}
        if(reveal){
            // last is the third card's reveal offset plus its 550-long entry animation, so done
            // flips only after all three cards have finished appearing.
            long since=t-popupAt(); long last=SpinTiming.REVEAL_AT[2]+550L;
            if(since>=last&&!done){done=true;SpinsTheme.sound(class_3417.field_14709,1f);}
            if(done){
                SpinsTheme.center(g,"ALL THREE HAVE BEEN ADDED TO YOUR INVENTORY",cx,y0+CARD_H+8,0.7f,-7703728);
                collectW=90;collectH=26;collectX=cx-collectW/2f;collectY=y0+CARD_H+20;
                boolean hov=SpinsTheme.inRect(mx,my,collectX,collectY,collectW,collectH);
                SpinsScreen.button(g,true,hov,true,collectX,collectY,collectW,collectH,"COLLECT");
            }
        }
    }

    /**
     * e stays null until the card locks, so the reward is hidden while the card spins.
     */
    private void card(class_332 g,int i,float x,float y,long t,long lock,boolean isLocked,boolean reveal){
        SpinDataPacket.Entry e=isLocked?entry(prize[i]):null;
        float scale=1f,alpha=1f;
        // Before its reveal slot a card dims to 0.55 alpha. For 550 after it, the eased k grows
        // scale from 0.82 to 1 and alpha from 0 to 1; after that both stay at 1.
        if(reveal){long since=t-popupAt()-SpinTiming.REVEAL_AT[i];if(since<0)alpha=0.55f;else if(since<550L){float k=SpinsTheme.ease(since/550.0f);scale=0.82f+0.18f*k;alpha=k;}}

        float glow; int glowCol;
        // Unlocked cards breathe between 0.08 and 0.20 on a sine whose phase is offset by i. After
        // a lock, flash starts at 1 and falls linearly to 0 over 400: at t-lock=100, flash is 0.75
        // and the pre-reveal glow is 0.18+0.4125 = 0.5925.
        if(!isLocked){glow=0.14f+0.06f*(float)Math.sin(t/120.0+i);glowCol=-6480;}
        else{float flash=SpinsTheme.clamp01(1f-(t-lock)/400f);SpinDataPacket.Entry re=entry(prize[i]);glowCol=re==null?-6480:SpinsTheme.rarityColor(re.rarity());glow=(reveal?0.28f:0.18f)+0.55f*flash;}
        SpinsTex.glow(g,x+CARD_W/2f,y+CARD_H/2f,79.75f*scale,SpinsTheme.withAlpha(glowCol,glow*alpha));

        // Translate to the centre, scale, then translate back, so the card scales about its
        // middle. The pose is popped before chip, so chips are never scaled.
        class_4587 p=g.method_51448();p.method_22903();
        p.method_46416(x+CARD_W/2f,y+CARD_H/2f,0);p.method_22905(scale,scale,1);p.method_46416(-CARD_W/2f,-CARD_H/2f,0);

        int tint=SpinsTheme.withAlpha(0xFFFFFFFF,alpha);
        if(!isLocked){
            // Frames 0..23 of the roll sheet loop while spinning, advancing one frame every 33.
            int f=(int)((t/33L)%SpinsTex.ROLL_SPINNING);
            SpinsTex.ROLL.card(g,f,0,0,CARD_W,tint);symbol(g,t);
        }else if(!reveal){
            // After locking, frames 24..35 play once and then hold on 35, the last cell of the
            // 36-frame sheet.
            int step=(int)((t-lock)/33L);
            int f=SpinsTex.ROLL_SPINNING+Math.min(11,step);
            SpinsTex.ROLL.card(g,f,0,0,CARD_W,tint);item(g,e);
        }else{
            // Only a limited entry with nothing remaining counts as sold out, and it uses cell 5
            // whatever its rarity.
            int rarity=e==null?0:e.rarity();boolean soldOut=e!=null&&e.limit()>0&&e.remaining()<=0;
            int cell=soldOut?5:SpinsTheme.rarityCard(rarity);
            SpinsTex.CARDS.card(g,cell,0,0,CARD_W,tint);item(g,e);
            // Falls back to the item stack's own name when the entry's name is null or empty.
            if(e!=null){class_2561 nm=e.name()!=null&&!e.name().getString().isEmpty()?e.name():e.stack().method_7964();
                SpinsScreen.ribbonText(g,SpinsTheme.legacy(nm),CARD_W,CARD_H,alpha);}
        }
        if(e!=null){int pc=SpinsTheme.pulseColor(e.rarity(),e.limit()>0);if(pc!=0)SpinsFx.pulseBorder(g,0,0,CARD_W,CARD_H,SpinsTheme.withAlpha(pc,alpha),class_156.method_658());}
        p.method_22909();
        // During a reveal the chip is hidden only while alpha is at or below 0.5, which happens
        // early in the entry animation; the 0.55 dimmed state still shows it.
        if(!reveal||alpha>0.5f)chip(g,i,x,y,e);
    }

    /**
     * Every spinning card shows the same reward at a given t, stepping through the rewards list
     * once every 60.
     */
    private void symbol(class_332 g,long t){
        if(data==null||data.rewards().isEmpty())return;
        List<SpinDataPacket.Entry>r=data.rewards();drawStack(g,r.get((int)((t/60)%r.size())).stack());
    }

    private void item(class_332 g,SpinDataPacket.Entry e){if(e!=null)drawStack(g,e.stack());}

    private void drawStack(class_332 g,class_1799 stack){
        if(stack==null||stack.method_7960())return;
        // 58 and 58.87 equal CARD_SLOT_FX*116 and CARD_SLOT_FY*145 in card-local space; the
        // 16-pixel item, offset by -8 to centre it, is drawn 35.2 wide at scale 2.2.
        class_4587 p=g.method_51448();p.method_22903();p.method_46416(58f,58.87f,0);p.method_22905(2.2f,2.2f,1);g.method_51427(stack,-8,-8);p.method_22909();
    }

    /**
     * For example, limit 10 with 3 remaining reads "LIMITED 3/10". The 14-high chip starts 8 above
     * the card, so it straddles the card's top edge.
     */
    private void chip(class_332 g,int i,float x,float y,SpinDataPacket.Entry e){
        boolean lim=e!=null&&e.limit()>0;
        String text=lim?("LIMITED "+e.remaining()+"/"+e.limit()):"REWARD "+(i+1);
        float w=SpinsTheme.width(text,0.7f)+14;float cx=x+CARD_W/2f;
        SpinsTex.chip(g,cx-w/2f,y-8,w,14,lim?-38294:-1);
        SpinsTheme.center(g,text,cx,y-4.5f,0.7f,lim?-11566:-665989);
    }

    /**
     * Returns true at most once per roll; later clicks return false because collected stays set
     * until clear or the next start.
     */
    public boolean clickCollect(double mx,double my){
        if(!done||collected)return false;
        if(!SpinsTheme.inRect(mx,my,collectX,collectY,collectW,collectH))return false;
        collected=true;SpinsTheme.sound((class_3414)class_3417.field_15015.comp_349(),1.0f);return true;
    }
}
