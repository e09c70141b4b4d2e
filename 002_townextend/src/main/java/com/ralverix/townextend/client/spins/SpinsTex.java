/*
 * Wraps the spin screen's texture sheets. Each instance names a PNG under the townextend namespace
 * and records the sheet's pixel size and one grid cell's size; the static constants are the sheets
 * in use. All drawing goes through drawPart, which places a sheet-space pixel region with a pose
 * translate and scale. cell, card and vaultRow pick a grid cell, draw9 builds nine-slice boxes
 * from a cell row, and the static helpers fix the sheet and cap sizes for frames, chips, buttons,
 * glows and shapes. Tint is set on the shared context before a draw and reset to white after it.
 */
package com.ralverix.townextend.client.spins;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

@Environment(EnvType.CLIENT)
public final class SpinsTex {
    private static final String BASE="textures/gui/spins/";
    public final class_2960 loc;
    /**
     * Full sheet size in pixels, passed as the texture size to every blit.
     */
    public final int w,h;
    /**
     * Size of one grid cell; the three-argument of makes the whole sheet a single cell.
     */
    public final int cw,ch;

    private SpinsTex(String name,int w,int h,int cw,int ch){
        loc=class_2960.method_60655("townextend",BASE+name+".png");
        this.w=w;this.h=h;this.cw=cw;this.ch=ch;
    }
    public static SpinsTex of(String name,int w,int h){return new SpinsTex(name,w,h,w,h);}
    public static SpinsTex of(String name,int w,int h,int cw,int ch){return new SpinsTex(name,w,h,cw,ch);}

    /**
     * 6 cells in one row; index 5 is the sold-out card used by SpinsRoll.
     */
    public static final SpinsTex CARDS=of("spins_cards",1536,320,256,320);
    /**
     * 3 columns by 2 rows of vault rows.
     */
    public static final SpinsTex VAULTS=of("spins_vaults",1536,384,512,192);
    /**
     * 6 by 6 cells, which is ROLL_FRAMES.
     */
    public static final SpinsTex ROLL=of("spins_roll",1536,1920,256,320);
    /**
     * One column of three rows, selected by IDLE, HOVER and PRESS.
     */
    public static final SpinsTex BTN_GOLD=of("spins_btn_gold",240,180,240,60);
    public static final SpinsTex BTN_RED=of("spins_btn_red",240,180,240,60);
    /**
     * Three square cells: diamond, star and left triangle, as drawn by the helpers below.
     */
    public static final SpinsTex SHAPES=of("spins_shapes",192,64,64,64);
    public static final SpinsTex BANNER=of("spins_banner",1024,512);
    public static final SpinsTex BURST=of("spins_burst",1024,1024);
    public static final SpinsTex GLOW=of("spins_glow",256,256);
    public static final SpinsTex RING=of("spins_ring",512,512);
    public static final SpinsTex RING_CARD=of("spins_ring_card",256,320);
    public static final SpinsTex RAYS=of("spins_rays",512,512);
    public static final SpinsTex FRAME=of("spins_frame",256,256);
    public static final SpinsTex PANEL_DARK=of("spins_panel_dark",256,256);
    public static final SpinsTex ROW_FILL=of("spins_row_fill",256,96);
    public static final SpinsTex ROW_LINE=of("spins_row_line",256,96);
    public static final SpinsTex CHIP=of("spins_chip",256,64);
    public static final SpinsTex SCRIM=of("spins_scrim",256,8);
    public static final SpinsTex UIFONT=of("spins_ui",672,360);

    public static final int FRAME_CAP=40;//frame cap in sheet pixels
    public static final int CHIP_CAP=24;//chip cap in sheet pixels
    public static final int BTN_CAP=18;//button cap in sheet pixels

    /**
     * The first ROLL_SPINNING frames loop while a card spins; the remaining 12 play once as it
     * settles.
     */
    public static final int ROLL_FRAMES=36;
    public static final int ROLL_SPINNING=24;

    //card geometry
    public static final float  CARD_ASPECT=320f/256f;//1.25

    //card cell layout, as fractions of the cell
    public static final float CARD_SLOT_FX=128/256f, CARD_SLOT_FY=0.406f,CARD_SLOT_FW=186/256f,CARD_RIBBON_FY=0.78f,CARD_RIBBON_FW=0.49f,CARD_RIBBON_FH=26/320f;

    //vault row geometry
    public static final float  VAULT_ASPECT=192f/512f;//0.375

    public static final float  VAULT_SLOT_FX=0.17871094f, VAULT_SLOT_FY=191/384f, VAULT_SLOT_FW=130/512f;
    public static final float  VAULT_TEXT_FX0=176/512f, VAULT_TEXT_FX1=486/512f;

    //button states (sheet rows)
    public static final int IDLE=0,HOVER=1,PRESS=2;

    /**
     * Covers all 19 sheet constants declared above.
     */
    public static void smoothAll(){
        for(SpinsTex t:new SpinsTex[]{CARDS,VAULTS,ROLL,BTN_GOLD,BTN_RED,SHAPES,BANNER,BURST,GLOW,RING,RING_CARD,RAYS,FRAME,PANEL_DARK,ROW_FILL,ROW_LINE,CHIP,SCRIM,UIFONT})
            t.smooth();
    }


    public void draw(class_332 g,float x,float y,float dw,float dh){
        drawPart(g,x,y,dw,dh,0,0,w,h);
    }

    public void draw(class_332 g,float x,float y,float dw,float dh,int argb){
        // The tint is reset to white afterwards, so it never leaks into later draws.
        tint(g,argb);draw(g,x,y,dw,dh);g.method_51422(1,1,1,1);
    }

    /** Draws a pixel sub-region of the sheet into (x,y,dw,dh). {@code u,v,uw,vh} are pixels in sheet space. */
    public void drawPart(class_332 g,float x,float y,float dw,float dh,float u,float v,int uw,int vh){
        RenderSystem.enableBlend();
        class_4587 p=g.method_51448();p.method_22903();
        // The blit draws the region at its natural uw by vh size and this scale stretches it to dw
        // by dh; a 256-wide cell drawn 116 wide scales by about 0.453. uw and vh must be nonzero.
        p.method_46416(x,y,0);p.method_22905(dw/uw,dh/vh,1);
        g.method_25293(loc,0,0,uw,vh,u,v,uw,vh,w,h);
        p.method_22909();
    }

    /** Draws a cell of the sheet's natural cw x ch grid, scaled into (x,y,dw,dh). Index is row-major. */
    public void cell(class_332 g,int index,float x,float y,float dw,float dh,int argb){
        // Math.max(1) makes a sheet smaller than its cell count as one cell.
        int cols=Math.max(1,w/cw),rows=Math.max(1,h/ch),total=cols*rows;
        // Out-of-range indexes clamp, so CARDS index 7 draws cell 5.
        int i=Math.max(0,Math.min(total-1,index));
        // Row-major: on ROLL, index 26 is column 2, row 4.
        int col=i%cols,row=i/cols;
        tint(g,argb);
        drawPart(g,x,y,dw,dh,col*cw,row*ch,cw,ch);
        g.method_51422(1,1,1,1);
    }

    /** Draws a cell as a square of {@code size} (symbols, pips): x,y are the top-left. */
    public void cell(class_332 g,int index,float x,float y,float size,int argb){
        cell(g,index,x,y,size,size,argb);
    }

    public void card(class_332 g,int index,float x,float y,float width,int argb){
        // Height is width*1.25, so a 116-wide card is 145 tall, matching SpinsRoll's card height.
        cell(g,index,x,y,width,width*CARD_ASPECT,argb);
    }

    public void vaultRow(class_332 g,int index,float x,float y,float width,int argb){
        cell(g,index,x,y,width,width*VAULT_ASPECT,argb);
    }

    /** Draws the sheet rotated around (cx,cy), then restores the pose. dw,dh are the unrotated drawn size. */
    public void drawRotated(class_332 g,float cx,float cy,float dw,float dh,float degrees,int argb){
        // Rotation is about the z axis at (cx,cy), and the sheet is drawn centred on that origin.
        class_4587 p=g.method_51448();p.method_22903();
        p.method_46416(cx,cy,0);p.method_22907(class_7833.field_40718.rotationDegrees(degrees));
        draw(g,-dw/2f,-dh/2f,dw,dh,argb);
        p.method_22909();
    }

    /** Draws the whole sheet centered at (cx,cy) scaled to (dw,dh). */
    public void drawCentered(class_332 g,float cx,float cy,float dw,float dh,int argb){
        draw(g,cx-dw/2f,cy-dh/2f,dw,dh,argb);
    }

    /**
     * 9-slices cell row {@code row} of the sheet into a {@code dw x dh} box at (x,y).
     * Caps are {@code capTex} pixels (sheet) and {@code capDraw} (drawn). Corners fixed; edges/center stretch.
     */
    public void draw9(class_332 g,int row,float x,float y,float dw,float dh,int capTex,float capDraw,int argb){
        tint(g,argb);
        // row selects a horizontal band at oy=row*ch, always from column 0; mw and mh are the
        // sheet span between the caps.
        int ox=0,oy=row*ch,mw=cw-2*capTex,mh=ch-2*capTex;
        // When dw or dh is no more than 2*capDraw, the matching edges and the centre are skipped
        // and only the corners are drawn.
        float dmw=dw-2f*capDraw,dmh=dh-2f*capDraw;
        drawPart(g,x,y,capDraw,capDraw,ox,oy,capTex,capTex);
        drawPart(g,x+dw-capDraw,y,capDraw,capDraw,ox+cw-capTex,oy,capTex,capTex);
        drawPart(g,x,y+dh-capDraw,capDraw,capDraw,ox,oy+ch-capTex,capTex,capTex);
        drawPart(g,x+dw-capDraw,y+dh-capDraw,capDraw,capDraw,ox+cw-capTex,oy+ch-capTex,capTex,capTex);
        if(dmw>0){
            drawPart(g,x+capDraw,y,dmw,capDraw,ox+capTex,oy,mw,capTex);
            drawPart(g,x+capDraw,y+dh-capDraw,dmw,capDraw,ox+capTex,oy+ch-capTex,mw,capTex);
        }
        if(dmh>0){
            drawPart(g,x,y+capDraw,capDraw,dmh,ox,oy+capTex,capTex,mh);
            drawPart(g,x+dw-capDraw,y+capDraw,capDraw,dmh,ox+cw-capTex,oy+capTex,capTex,mh);
        }
        if(dmw>0&&dmh>0)drawPart(g,x+capDraw,y+capDraw,dmw,dmh,ox+capTex,oy+capTex,mw,mh);
        g.method_51422(1,1,1,1);
    }

    /** Drawn cap thickness for a {@code capTex}-pixel sheet cap when a cell is drawn {@code drawH} tall. */
    public float capFor(int capTex,float drawH){
        // Scales the cap by the drawn-to-cell height ratio: a 24-pixel chip cap on a 64-high cell
        // drawn 14 tall becomes 5.25.
        return capTex*drawH/ch;
    }

    public static void frame(class_332 g,float x,float y,float w,float h,int argb){
        // Frames always use a 14-unit drawn cap, whatever their size.
        FRAME.draw9(g,0,x,y,w,h,FRAME_CAP,14,argb);
    }

    public static void panelDark(class_332 g,float x,float y,float w,float h,int argb){
        // The cap is limited to 12 or a third of the height, so short panels still keep a middle
        // band.
        PANEL_DARK.draw9(g,0,x,y,w,h,FRAME_CAP,Math.min(12,h/3f),argb);
    }

    public static void row(class_332 g,float x,float y,float w,float h,int lineArgb){
        // A 30-pixel cap on 96-high cells, limited to half the width. The fill is drawn white and
        // the tinted line goes on top with identical slicing, so the two layers align.
        int cap=30;float capDraw=Math.min(ROW_FILL.capFor(cap,h),w/2f);
        ROW_FILL.draw9(g,0,x,y,w,h,cap,capDraw,0xFFFFFFFF);
        ROW_LINE.draw9(g,0,x,y,w,h,cap,capDraw,lineArgb);
    }

    public static void box(class_332 g,float x,float y,float w,float h,int border,int fill){
        // Rounds to whole pixels, fills the full rectangle with the border colour, then fills the
        // 1-pixel inset; a box 2 or fewer wide shows only the border.
        int x0=Math.round(x),y0=Math.round(y),x1=Math.round(x+w),y1=Math.round(y+h);
        g.method_25294(x0,y0,x1,y1,border);
        g.method_25294(x0+1,y0+1,x1-1,y1-1,fill);
    }


    public static void chip(class_332 g,float x,float y,float w,float h,int argb){
        CHIP.draw9(g,0,x,y,w,h,CHIP_CAP,Math.min(CHIP.capFor(CHIP_CAP,h),w/2f),argb);
    }

    public static void button(class_332 g,boolean gold,int state,float x,float y,float w,float h,int argb){
        SpinsTex t=gold?BTN_GOLD:BTN_RED;
        // state is the sheet row: 0 idle, 1 hover, 2 press.
        t.draw9(g,state,x,y,w,h,BTN_CAP,Math.min(t.capFor(BTN_CAP,h),w/2f),argb);
    }

    public static void glow(class_332 g,float cx,float cy,float radius,int argb){
        RenderSystem.enableBlend();
        // Additive blending brightens whatever lies underneath. The default blend is restored
        // afterwards, and the square drawn is 2*radius on each side.
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA,GlStateManager.class_4534.ONE);
        GLOW.drawCentered(g,cx,cy,radius*2,radius*2,argb);
        RenderSystem.defaultBlendFunc();
    }

    public static void scrimLeft(class_332 g,float x,float y,float w,float h,int argb){
        SCRIM.tintOnly(g,argb);
        // Samples columns 1 to w-2 of the 8-high scrim and stretches them across the region, with
        // the tint applied around this single draw.
        SCRIM.drawPart(g,x,y,w,h,1,0,SCRIM.w-2,SCRIM.h);
        SCRIM.clearTint(g);
    }

    public static void diamond(class_332 g,float cx,float cy,float size,int argb){
        // size is divided by a per-shape factor, so the drawn cell is larger than size; a diamond
        // of size 21 draws a 25-wide cell centred on (cx,cy).
        float s=size/0.84f;
        SHAPES.cell(g,0,cx-s/2f,cy-s/2f,s,argb);
    }
    public static void star(class_332 g,float cx,float cy,float size,int argb){
        float s=size/0.92f;
        SHAPES.cell(g,1,cx-s/2f,cy-s/2f,s,argb);
    }
    public static void triangleLeft(class_332 g,float cx,float cy,float size,int argb){
        float s=size/0.80f;
        SHAPES.cell(g,2,cx-s/2f,cy-s/2f,s,argb);
    }

    /** Set/clear tint for the upcoming draws when the caller wants to draw several slices of this sheet. */
    public void tintOnly(class_332 g,int argb){tint(g,argb);}
    public void clearTint(class_332 g){g.method_51422(1,1,1,1);}

    private static void tint(class_332 g,int argb){
        RenderSystem.enableBlend();
        // Unpacks ARGB into 0..1 channels, using >>> for alpha so the top bit stays positive: -1
        // gives opaque white and 0x80FFFFFF gives alpha of about 0.502. The colour persists on the
        // context until it is reset.
        g.method_51422(((argb>>16)&0xFF)/255f,((argb>>8)&0xFF)/255f,(argb&0xFF)/255f,((argb>>>24)&0xFF)/255f);
    }

    /** Enables linear filtering on this sheet. */
    public void smooth(){
        // Any Throwable is swallowed, so a failed lookup only leaves the sheet's filtering as it
        // was.
        try{class_310.method_1551().method_1531().method_4619(loc).method_4527(true,false);}catch(Throwable ignored){}
    }
}
