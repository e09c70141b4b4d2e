/*
 * Computes everything a client-side landing cutscene needs from one timeline value u running from
 * 0 to LEN: per-figure poses, the figure geometry as textured quads, a camera path, effect curves
 * and post-processing parameters. A caller samples pose(u, member, mirror) for each figure and
 * hands the result to mesh with a Quads sink, which receives skinned boxes built from 4x4 matrix
 * chains. It samples camera, post, motes and the scalar curves each frame for the rest of the
 * scene. All members are static and keep no state, so the order of calls does not matter; the time
 * constants alone order the phases.
 */
package com.ralverix.townextend.client.christmas;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Timing, pose and camera model for the landing animation. */
@Environment(EnvType.CLIENT)
public final class LandingPlan {
    private LandingPlan() {}

    /**
     * Timeline marks in ascending order (FALL < IMPACT < SHOT3 < RISE0 < RISE1 < FIST < SHOT4 <
     * TITLE < OUT < LEN); pose, camera and every effect curve branch on them, so moving one shifts
     * several phases at once. PORTAL and DROP are heights, not times.
     */
    public static final double LEN = 10.0;
    public static final double FALL = 1.05;
    public static final double IMPACT = 2.45;
    public static final double SHOT3 = 4.30;
    public static final double RISE0 = 4.35;
    public static final double RISE1 = 5.85;
    public static final double FIST = 6.15;
    public static final double SHOT4 = 6.85;
    public static final double TITLE = 7.20;
    public static final double OUT = 9.30;
    public static final double PORTAL = 30.0;
    public static final double DROP = 29.0;
    public static final double[][] FORMATION = {{-2.3,-1.2},{2.3,-1.2},{-4.4,-2.3},{4.4,-2.3}};

    static double clamp(double x,double a,double b){ return x<a?a:Math.min(x,b); }
    static double sat(double x){ return clamp(x,0,1); }
    static double mix(double a,double b,double t){ return a+(b-a)*t; }
    /**
     * Smoothstep: 0 for x<=a, 1 for x>=b, 3t²-2t³ between; e.g. smooth(.7,1,.85) gives t=.5 and
     * returns .5. The ease functions clamp their input first, so callers may pass progress outside
     * 0..1.
     */
    static double smooth(double a,double b,double x){ double t=sat((x-a)/(b-a)); return t*t*(3-2*t); }
    static double ease(double t){ t=sat(t); return t<.5?4*t*t*t:1-Math.pow(-2*t+2,3)/2; }
    static double easeOut(double t){ t=sat(t); return 1-Math.pow(1-t,3); }
    static double easeIn(double t){ t=sat(t); return t*t*t; }

    /**
     * Shot index matching camera's four branches: 0 before IMPACT, 1 until SHOT3, 2 until SHOT4, 3
     * afterwards.
     */
    public static int shot(double u){ return u<IMPACT?0:u<SHOT3?1:u<SHOT4?2:3; }

    @Environment(EnvType.CLIENT)
    public static final class Pose {
        /**
         * Root translation, root rotation in degrees, then Euler angles in degrees per joint;
         * elbows and knees bend on one axis only, and glow is an emissive amount from 0 to 1.
         */
        public double x,y,z,yaw,pitch,roll,chestX,chestY,chestZ,headX,headY,headZ,rArmX,rArmY,rArmZ,rElbow;
        public double lArmX,lArmY,lArmZ,lElbow,rLegX,rLegZ,rKnee,lLegX,lLegZ,lKnee,glow;
        public boolean shown=true;
        /**
         * all and set must list the same 27 fields in the same order; lerp and mirror round-trip
         * through them, so a field added to only one method shifts every later value.
         */
        double[] all(){ return new double[]{x,y,z,yaw,pitch,roll,chestX,chestY,chestZ,headX,headY,headZ,rArmX,rArmY,rArmZ,rElbow,lArmX,lArmY,lArmZ,lElbow,rLegX,rLegZ,rKnee,lLegX,lLegZ,lKnee,glow}; }
        void set(double[] v){ int i=0; x=v[i++];y=v[i++];z=v[i++];yaw=v[i++];pitch=v[i++];roll=v[i++];chestX=v[i++];chestY=v[i++];chestZ=v[i++];headX=v[i++];headY=v[i++];headZ=v[i++];rArmX=v[i++];rArmY=v[i++];rArmZ=v[i++];rElbow=v[i++];lArmX=v[i++];lArmY=v[i++];lArmZ=v[i++];lElbow=v[i++];rLegX=v[i++];rLegZ=v[i++];rKnee=v[i++];lLegX=v[i++];lLegZ=v[i++];lKnee=v[i++];glow=v[i]; }
        /**
         * Interpolates every field linearly; shown is true if either end is shown, so a blend out
         * of a hidden pose is visible.
         */
        static Pose lerp(Pose a,Pose b,double t){ double[] x=a.all(),y=b.all(); for(int i=0;i<x.length;i++) x[i]=mix(x[i],y[i],t); Pose p=new Pose(); p.set(x); p.shown=a.shown||b.shown; return p; }
        /**
         * Negates yaw, roll and the Y/Z joint angles and swaps left and right limbs (negating
         * their Y/Z), while X bends and the root position are copied unchanged.
         */
        Pose mirror(){ Pose p=new Pose(); p.set(all()); p.shown=shown; p.yaw=-yaw; p.roll=-roll; p.chestY=-chestY; p.chestZ=-chestZ; p.headY=-headY; p.headZ=-headZ; p.rArmX=lArmX; p.rArmY=-lArmY; p.rArmZ=-lArmZ; p.rElbow=lElbow; p.lArmX=rArmX; p.lArmY=-rArmY; p.lArmZ=-rArmZ; p.lElbow=rElbow; p.rLegX=lLegX; p.rLegZ=-lLegZ; p.rKnee=lKnee; p.lLegX=rLegX; p.lLegZ=-rLegZ; p.lKnee=rKnee; return p; }
    }

    @Environment(EnvType.CLIENT)
    public interface Quads {
        /**
         * Receives one quad: corners in drawing order, a texture rectangle already divided by 64,
         * a unit normal, and whether the quad belongs to the outer layer.
         */
        void quad(double[] a,double[] b,double[] c,double[] d,double u0,double v0,double u1,double v1,double nx,double ny,double nz,boolean outer);
    }

    /**
     * Key poses start from an all-zero Pose and set only the joints they need; stand is the base
     * for fistUp and ready, and landing lowers the root by .365 into a crouch.
     */
    static Pose stand(){ Pose p=new Pose(); p.rArmZ=-6; p.lArmZ=6; p.rElbow=8; p.lElbow=8; return p; }
    static Pose falling(){ Pose p=new Pose(); p.chestX=-18; p.headX=-20; p.rArmX=-10; p.rArmZ=-135; p.rElbow=25; p.lArmX=-10; p.lArmZ=135; p.lElbow=25; p.rLegX=-35; p.rKnee=70; p.lLegX=10; p.lKnee=25; p.rLegZ=-6; p.lLegZ=6; p.glow=1; return p; }
    static Pose landing(){ Pose p=new Pose(); p.y=-0.365; p.chestX=82; p.chestZ=22; p.headX=-35; p.headZ=-10; p.rArmX=-64; p.rArmZ=-12; p.rElbow=4; p.lArmX=50; p.lArmZ=42; p.lElbow=25; p.rLegX=35; p.rKnee=64; p.rLegZ=-4; p.lLegX=-99; p.lKnee=99; p.lLegZ=8; return p; }
    static Pose fistUp(){ Pose p=stand(); p.chestX=-9; p.headX=-18; p.headY=-6; p.rArmX=-172; p.rArmZ=6; p.rElbow=12; p.lArmX=8; p.lArmZ=16; p.lElbow=30; p.lLegZ=7; p.rLegZ=-7; return p; }
    static Pose ready(){ Pose p=stand(); p.chestX=8; p.headX=-6; p.rArmX=-28; p.rArmZ=-18; p.rElbow=70; p.lArmX=-28; p.lArmZ=18; p.lElbow=70; p.rLegX=-8; p.rLegZ=-9; p.rKnee=14; p.lLegX=10; p.lLegZ=9; p.lKnee=10; p.y=-0.03; return p; }

    /**
     * Mutates and returns p; the per-member phase keeps figures from breathing in unison.
     */
    static Pose breathe(Pose p,double t,double phase){ p.chestX+=Math.sin(t*2.2+phase)*1.2; p.headX+=Math.sin(t*2.2+.6+phase)*.8; return p; }

    /**
     * Holds DROP until FALL+delay, then falls with a cubic ease-in to .4 at IMPACT+delay. Example
     * with delay 0 and u=1.75: progress .5, easeIn .125, y = 29 - 28.6*.125 = 25.425.
     */
    public static double fallY(double u,double delay){
        double a=FALL+delay,b=IMPACT+delay;
        if(u<=a) return DROP;
        if(u>=b) return .4;
        return mix(DROP,.4,easeIn((u-a)/(b-a)));
    }

    /**
     * Each member index staggers the timeline by .05 for the fall and .18 for the rise, and shifts
     * the breathing phase by 1.7. For example, member 2 lands at 2.55 and starts rising at 4.71.
     * Member 0 ends raising a fist; all others settle into ready.
     */
    public static Pose pose(double u,int member,boolean mirror){
        double fallDelay=member*.05, riseDelay=member*.18, phase=member*1.7;
        Pose p; double a=FALL+fallDelay,b=IMPACT+fallDelay;
        // Before its own fall starts, the figure waits hidden at DROP.
        if(u<a){ p=falling(); p.y=DROP; p.shown=false; }
        else if(u<b){ double k=(u-a)/(b-a); p=falling(); p.y=fallY(u,fallDelay); p.yaw=mix(-200,0,easeOut(k)); p.pitch=mix(-25,0,k); if(k>.7){ double fallen=p.y; p=Pose.lerp(p,landing(),smooth(.7,1,k)); p.y=Math.max(fallen,landing().y); } p.glow=1-smooth(.8,1,k)*.6; }
        else if(u<RISE0+riseDelay){ p=landing();
            // k is the time since this member landed.
            double k=u-b;
            // A damped 30-rad/s bounce of up to .04 and a decaying chest lean settle the crouch.
            // The last y term starts .04 low and recovers within .05 of landing, and the head dips
            // between u 3.5 and 4.1.
            p.y-=Math.exp(-k*10)*Math.sin(k*30)*.04; p.chestX+=Math.exp(-k*6)*6; p.headX+=-15*smooth(3.5,4.1,u); p.y+=.04*smooth(0,.05,k)-.04; p.glow=.4*Math.exp(-k*3); }
        else if(u<RISE1+riseDelay){ double lin=(u-RISE0-riseDelay)/1.5; p=Pose.lerp(landing(),stand(),ease(lin)); p.headX=mix(mix(-35,-50,smooth(3.5,4.1,u)),0,smooth(.6,1,lin))+22*smooth(0,.3,lin)*(1-smooth(.45,1,lin)); p=breathe(p,u,phase); }
        else if(member==0){ if(u<FIST) p=breathe(stand(),u,phase); else { p=Pose.lerp(stand(),fistUp(),easeOut((u-FIST)/.75)); p=breathe(p,u,phase); } }
        else { p=breathe(Pose.lerp(stand(),ready(),easeOut((u-RISE1-riseDelay)/.6)),u,phase); }
        // Mirroring is applied after every phase, so mirrored figures follow the same timeline.
        return mirror?p.mirror():p;
    }

    /**
     * Matrices are row-major 4x4 arrays with translation in indices 3, 7 and 11. In mm(A,B) the
     * product is A·B, so B acts on points first.
     */
    static double[] ident(){ return new double[]{1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1}; }
    static double[] mm(double[] a,double[] b){ double[] r=new double[16]; for(int i=0;i<4;i++) for(int j=0;j<4;j++){ double s=0; for(int k=0;k<4;k++) s+=a[i*4+k]*b[k*4+j]; r[i*4+j]=s; } return r; }
    static double[] tr(double x,double y,double z){ double[] m=ident(); m[3]=x; m[7]=y; m[11]=z; return m; }
    static double[] sc(double s){ double[] m=ident(); m[0]=s; m[5]=s; m[10]=s; return m; }
    /**
     * Angles are in degrees; the result is Rz·Ry·Rx, so X rotation is applied first, then Y, then
     * Z.
     */
    static double[] rot(double rx,double ry,double rz){ double x=Math.toRadians(rx),y=Math.toRadians(ry),z=Math.toRadians(rz),cx=Math.cos(x),sx=Math.sin(x),cy=Math.cos(y),sy=Math.sin(y),cz=Math.cos(z),sz=Math.sin(z);
        double[] rX=new double[]{1,0,0,0,0,cx,-sx,0,0,sx,cx,0,0,0,0,1}, rY=new double[]{cy,0,sy,0,0,1,0,0,-sy,0,cy,0,0,0,0,1}, rZ=new double[]{cz,-sz,0,0,sz,cz,0,0,0,0,1,0,0,0,0,1};
        return mm(rZ,mm(rY,rX)); }
    /**
     * Rotates about the point (px,py,pz) by moving it to the origin, rotating, and moving back.
     */
    static double[] pivot(double px,double py,double pz,double rx,double ry,double rz){ return mm(tr(px,py,pz),mm(rot(rx,ry,rz),tr(-px,-py,-pz))); }
    static double[] ap(double[] m,double x,double y,double z){ return new double[]{m[0]*x+m[1]*y+m[2]*z+m[3],m[4]*x+m[5]*y+m[6]*z+m[7],m[8]*x+m[9]*y+m[10]*z+m[11]}; }
    /**
     * Six texel rectangles for a w×h×d box whose layout starts at (u,v): top, bottom, then the
     * four sides along the strip at v+d. For an 8×8×8 head at 0,0 the top is {8,0,16,8} and the
     * sides span v 8..16.
     */
    static double[][] faces(int u,int v,int w,int h,int d){ return new double[][]{{u+d,v,u+d+w,v+d},{u+d+w,v,u+d+2*w,v+d},{u,v+d,u+d,v+d+h},{u+d,v+d,u+d+w,v+d+h},{u+d+w,v+d,u+2*d+w,v+d+h},{u+2*d+w,v+d,u+2*d+2*w,v+d+h}}; }

    /**
     * The normal is the cross product of the tl→bl and tl→tr edges. If those edges are degenerate
     * it retries with the triangle at tr, and falls back to straight up if that also fails.
     * Corners are emitted as tl, bl, br, tr.
     */
    private static void face(Quads out,double[] tl,double[] tr,double[] bl,double[] br,double[] uv,boolean outer){
        double ax=bl[0]-tl[0], ay=bl[1]-tl[1], az=bl[2]-tl[2];
        double bx=tr[0]-tl[0], by=tr[1]-tl[1], bz=tr[2]-tl[2];
        double nx=ay*bz-az*by, ny=az*bx-ax*bz, nz=ax*by-ay*bx;
        double l=Math.sqrt(nx*nx+ny*ny+nz*nz);
        if(l<1e-12){ ax=br[0]-tr[0]; ay=br[1]-tr[1]; az=br[2]-tr[2]; bx=bl[0]-tr[0]; by=bl[1]-tr[1]; bz=bl[2]-tr[2]; nx=by*az-bz*ay; ny=bz*ax-bx*az; nz=bx*ay-by*ax; l=Math.sqrt(nx*nx+ny*ny+nz*nz); }
        if(l<1e-12){ nx=0; ny=1; nz=0; } else { nx/=l; ny/=l; nz/=l; }
        out.quad(tl,bl,br,tr,uv[0]/64,uv[1]/64,uv[2]/64,uv[3]/64,nx,ny,nz,outer);
    }

    /**
     * Grows the box by inf on every side and draws the top cap with top and the bottom cap with
     * bot. NaN ys means no bend: one band of sides, and the bottom cap uses top. Otherwise the
     * sides split at ys, and mid deforms the split line between the two segments.
     */
    private static void bendBox(Quads out,double x0,double x1,double y0,double ys,double y1,double z0,double z1,double inf,int u,int v,int w,int h,int d,double[] top,double[] mid,double[] bot,boolean outer){
        x0-=inf;x1+=inf;y0-=inf;y1+=inf;z0-=inf;z1+=inf; double[][] f=faces(u,v,w,h,d); boolean bend=!Double.isNaN(ys); double[] lowM=bend?bot:top;
        double fy0=y0,fy1=y1;
        face(out,ap(top,x0,y1,z0),ap(top,x1,y1,z0),ap(top,x0,y1,z1),ap(top,x1,y1,z1),f[0],outer);
        face(out,ap(lowM,x0,y0,z1),ap(lowM,x1,y0,z1),ap(lowM,x0,y0,z0),ap(lowM,x1,y0,z0),f[1],outer);
        double[][] levels=bend?new double[][]{{y1,ys},{ys,y0}}:new double[][]{{y1,y0}};
        double span=y1-y0;
        // A level at the box's upper or lower edge (within 1e-9) takes top or the bottom matrix;
        // any other level takes mid.
        for(double[] lv:levels){ double ya=lv[0],yb=lv[1]; double[] ma=ya>=fy1-1e-9?top:(ya<=fy0+1e-9?lowM:mid); double[] mb=yb>=fy1-1e-9?top:(yb<=fy0+1e-9?lowM:mid);
            // The side texture's v range is split in proportion to height; for a limb spanning y
            // 12..24 split at 18, the first band gets fa=0 and fb=.5, the upper half of the
            // texture.
            double fa=(y1-ya)/span, fb=(y1-yb)/span;
            for(int k=2;k<=5;k++){ double[] r=f[k];double[] uv={r[0],r[1]+(r[3]-r[1])*fa,r[2],r[1]+(r[3]-r[1])*fb}; switch(k){ case 2->face(out,ap(ma,x0,ya,z0),ap(ma,x0,ya,z1),ap(mb,x0,yb,z0),ap(mb,x0,yb,z1),uv,outer); case 3->face(out,ap(ma,x0,ya,z1),ap(ma,x1,ya,z1),ap(mb,x0,yb,z1),ap(mb,x1,yb,z1),uv,outer); case 4->face(out,ap(ma,x1,ya,z1),ap(ma,x1,ya,z0),ap(mb,x1,yb,z1),ap(mb,x1,yb,z0),uv,outer); default->face(out,ap(ma,x1,ya,z0),ap(ma,x0,ya,z0),ap(mb,x1,yb,z0),ap(mb,x0,yb,z0),uv,outer); } } }
    }

    /**
     * Translates, rotates pitch/yaw/roll, then scales by .0625, so model coordinates in texels
     * become world units.
     */
    private static double[] root(Pose p){ return mm(tr(p.x,p.y,p.z),mm(rot(p.pitch,p.yaw,p.roll),sc(.0625))); }

    /**
     * A negative shell selects skin mode: a base layer with no inflation (outer=false) plus an
     * overlay inflated .5 on the head and .25 elsewhere from the second texture region. Otherwise
     * a single layer is inflated by the base amount plus shell and flagged outer. Chest and
     * knee/elbow bends use matrices with half the angle for the bend line.
     */
    public static void mesh(Pose p,boolean slim,double shell,Quads out){
        double[] rootM=root(p); double[] hips=rootM; double[] chest=mm(rootM,pivot(0,18,0,p.chestX,p.chestY,p.chestZ)); double[] chestHalf=mm(rootM,pivot(0,18,0,p.chestX/2,p.chestY/2,p.chestZ/2));
        double[] head=mm(chest,pivot(0,24,0,p.headX,p.headY,p.headZ)); boolean skin=shell<0; double s=Math.max(0,shell);
        bendBox(out,-4,4,24,Double.NaN,32,-4,4,skin?0:.5+s,0,0,8,8,8,head,head,head,!skin);
        if(skin) bendBox(out,-4,4,24,Double.NaN,32,-4,4,.5,32,0,8,8,8,head,head,head,true);
        bendBox(out,-4,4,12,18,24,-2,2,skin?0:.25+s,16,16,8,12,4,chest,chestHalf,hips,!skin);
        if(skin) bendBox(out,-4,4,12,18,24,-2,2,.25,16,32,8,12,4,chest,chestHalf,hips,true);
        // Slim arms are 3 texels wide instead of 4.
        int aw=slim?3:4;
        for(int side=0;side<2;side++){ boolean right=side==0; double ax=right?-5:5,rx=right?p.rArmX:p.lArmX,ry=right?p.rArmY:p.lArmY,rz=right?p.rArmZ:p.lArmZ,el=right?p.rElbow:p.lElbow;
            // Arms hang from the chest at (±5,22) and bend at y=18; md carries half the elbow
            // angle.
            double[] up=mm(chest,pivot(ax,22,0,rx,ry,rz)); double[] lo=mm(up,pivot(ax,18,0,-el,0,0)); double[] md=mm(up,pivot(ax,18,0,-el/2,0,0)); double x0=right?-4-aw:4,x1=right?-4:4+aw;
            limb(out,x0,x1,12,18,24,-2,2,skin?0:.25+s,aw,12,4,right?40:32,right?16:48,up,md,lo,!skin); if(skin) limb(out,x0,x1,12,18,24,-2,2,.25,aw,12,4,right?40:48,right?32:48,up,md,lo,true); }
        for(int side=0;side<2;side++){ boolean right=side==0; double lx=right?-2:2,rx=right?p.rLegX:p.lLegX,rz=right?p.rLegZ:p.lLegZ,kn=right?p.rKnee:p.lKnee;
            // Legs pivot on the hips at (±2,12) and bend at the knee at y=6.
            double[] up=mm(hips,pivot(lx,12,0,rx,0,rz)); double[] lo=mm(up,pivot(lx,6,0,kn,0,0)); double[] md=mm(up,pivot(lx,6,0,kn/2,0,0)); double x0=right?-4:0,x1=right?0:4;
            limb(out,x0,x1,0,6,12,-2,2,skin?0:.25+s,4,12,4,right?0:16,right?16:48,up,md,lo,!skin); if(skin) limb(out,x0,x1,0,6,12,-2,2,.25,4,12,4,0,right?32:48,up,md,lo,true); }
    }
    /**
     * Reorders its size and texture arguments into bendBox's u, v, w, h, d order.
     */
    private static void limb(Quads out,double x0,double x1,double y0,double ys,double y1,double z0,double z1,double inf,int w,int h,int d,int u,int v,double[] top,double[] mid,double[] bot,boolean outer){ bendBox(out,x0,x1,y0,ys,y1,z0,z1,inf,u,v,w,h,d,top,mid,bot,outer); }

    /**
     * Repeats mesh's right-arm matrix chain and returns the point (-6,12,0), the lower end of that
     * arm, in world space; it must change whenever mesh's arm pivots change.
     */
    public static double[] fist(Pose p){ double[] rootM=root(p); double[] chest=mm(rootM,pivot(0,18,0,p.chestX,p.chestY,p.chestZ)); double[] up=mm(chest,pivot(-5,22,0,p.rArmX,p.rArmY,p.rArmZ)); double[] lo=mm(up,pivot(-5,18,0,-p.rElbow,0,0)); return ap(lo,-6,12,0); }
    /**
     * The chest bend height in root space, without the chest rotation.
     */
    public static double[] chest(Pose p){ return ap(root(p),0,18,0); }

    /**
     * Returns eye xyz, target xyz, fov and roll. The branch boundaries line up so consecutive
     * shots meet: at u=SHOT4, shot 2 has ey 1.15 and ty 1.45+.25 = 1.7, which is exactly where
     * shot 3 begins.
     */
    public static double[] camera(double u){
        double ex,ey,ez,tx,ty,tz,fov,roll;
        if(u<IMPACT){ double k=ease(u/IMPACT); ex=-mix(2.6,1.8,k); ez=mix(10.5,8.6,k); ey=mix(.9,1.2,k); double portal=mix(25.5,27,sat(u/FALL)); double follow=Math.max(1.25,fallY(u-.08,0)+.3); ty=mix(portal,follow,smooth(1.0,1.35,u)); tx=0; tz=mix(-.6,-.2,k); fov=mix(64,56,k); roll=mix(4,.5,k); }
        else if(u<SHOT3){ double k=(u-IMPACT)/(SHOT3-IMPACT); ex=-mix(1.35,1.1,k); ez=mix(2.75,2.35,k); ey=mix(.28,.38,k); tx=-.2; tz=.3; ty=mix(.7,.78,k); fov=mix(48,45,k); roll=mix(3,1.5,k); }
        else if(u<SHOT4){ double k=ease((u-SHOT3)/(SHOT4-SHOT3)); double a=Math.toRadians(mix(25.1,-22,k)); double r=mix(2.6,2.9,k); ex=-Math.sin(a)*r; ez=Math.cos(a)*r; ey=mix(.38,1.15,k); double rise=ease((u-RISE0)/1.5); tx=mix(-.2,0,k); tz=mix(.3,.1,k); ty=mix(.78,1.45,rise)+.25*smooth(FIST,FIST+.6,u); fov=mix(45,46,k); roll=mix(1.5,-1,k); }
        else { double k=ease((u-SHOT4)/(LEN-SHOT4)); double a=Math.toRadians(-22); ex=mix(-Math.sin(a)*2.9,1.4,k); ez=mix(Math.cos(a)*2.9,12,k); ey=mix(1.15,5.4,k); tx=0; tz=mix(.1,-4.5,k); ty=mix(1.7,2.9,k); fov=mix(46,58,k); roll=mix(-1,0,k); }
        return new double[]{ex,ey,ez,tx,ty,tz,fov,roll}; }

    /**
     * Two decaying impulses: .13 at IMPACT and .035 shortly after FIST.
     */
    public static double shake(double u){ double s=0; if(u>=IMPACT) s+=.13*Math.exp(-(u-IMPACT)*4.5); if(u>=FIST+.15) s+=.035*Math.exp(-(u-FIST-.15)*5); return s; }
    /**
     * Ramps in, grows up to 1.4× during the fall, jumps to 1.5 at impact and decays to .32, adds a
     * fist pulse, then fades out between 8.6 and 9.6, floored at 0.
     */
    public static double beam(double u){ double b=smooth(0,.35,u)*(1+.4*smooth(FALL,IMPACT,u)); if(u>=IMPACT) b=mix(1.5,.32,smooth(IMPACT,IMPACT+.5,u)); if(u>=FIST) b+=.3*smooth(FIST,FIST+.2,u)*(1-smooth(FIST+.35,FIST+1.5,u)); return Math.max(0,b*(1-smooth(8.6,9.6,u))); }
    public static double portal(double u){ return smooth(0,.3,u)*(1-smooth(FALL+1.1,IMPACT+.5,u)); }
    public static double sigil(double u){ double s=smooth(.35,1,u)*.55; if(u>=IMPACT) s=mix(1.6,.5,smooth(IMPACT,IMPACT+1.4,u)); if(u>=FIST) s+=.8*smooth(FIST,FIST+.15,u)*(1-smooth(FIST+.3,FIST+1.6,u)); return s*(1-smooth(8.4,9.5,u)); }
    /**
     * Returns radius and alpha, or zeros outside the ring's window. At the midpoint of the impact
     * ring the radius is 9.5*.875 ≈ 8.31 and the alpha is .5^1.6 ≈ .33.
     */
    public static double[] ring(double u,boolean fist){ double at=fist?FIST+.12:IMPACT, len=fist?.7:.8,max=fist?5.5:9.5; if(u<at||u>at+len) return new double[]{0,0}; double k=(u-at)/len; return new double[]{max*easeOut(k),Math.pow(1-k,1.6)*(fist?.7:1)}; }
    public static double cracks(double u){ if(u<IMPACT) return 0; return Math.exp(-(u-IMPACT)*.55)*(1-smooth(8.6,9.5,u)) + .25*smooth(FIST,FIST+.2,u)*(1-smooth(FIST+.3,FIST+1.5,u)); }
    public static double flash(double u){ double f=0; if(u>=IMPACT) f=Math.max(f,.85*Math.exp(-(u-IMPACT)*9)); if(u>=FIST+.12) f=Math.max(f,.18*Math.exp(-(u-FIST-.12)*8)); return f; }
    public static double white(double u){ return 1-smooth(0,.65,u); }
    public static double black(double u){ return smooth(OUT,LEN,u); }
    public static double title(double u){ return smooth(TITLE,TITLE+.45,u)*(1-smooth(OUT-.2,OUT+.4,u)); }
    /**
     * 0 before at, then exponential decay reaching e^-3 (about 5%) after len.
     */
    static double pulse(double u,double at,double len){ return u<at?0:Math.exp(-(u-at)/len*3); }

    // [bloom, rays, aperture, wave, waveR, exposure, haze, bokeh, 0.5, 0.85]
    public static double[] post(double u){
        // The FIST+.12 offsets match ring and flash, so the fist effects start together.
        double bloom=.8 + .4*pulse(u,IMPACT,1.0) + .25*pulse(u,FIST+.12,.8) + .15*smooth(TITLE,TITLE+.5,u);
        double rays=.85*portal(u)*smooth(.1,.6,u) + .5*pulse(u,IMPACT,.7) + .35*smooth(2.75,3.45,u) + .35*pulse(u,FIST+.12,1.2);
        rays*=(1-smooth(9.0,9.8,u));
        double aperture;
        // Aperture steps from .5 to 1.8 at impact, then eases to .6 over the final shot.
        if(u<IMPACT) aperture=.5;
        else if(u<SHOT4) aperture=1.8;
        else aperture=mix(1.8,.6,smooth(SHOT4,LEN,u));
        double wave=0,waveR=0;
        // Shock-wave strength and radius, with one window for the impact and a weaker, shorter one
        // for the fist.
        if(u>=IMPACT && u<IMPACT+.7){ double k=(u-IMPACT)/.7; wave=Math.pow(1-k,1.5); waveR=1.3*easeOut(k); }
        else if(u>=FIST+.12 && u<FIST+.62){ double k=(u-FIST-.12)/.5; wave=.45*Math.pow(1-k,1.5); waveR=.8*easeOut(k); }
        double exposure=1+.1*pulse(u,IMPACT,.5)+.04*pulse(u,FIST+.12,.6);
        double haze=u<IMPACT?.3:mix(.85,.7,smooth(SHOT4,LEN,u));
        double bokeh=u<IMPACT?.4:1.0;
        return new double[]{bloom,Math.max(0,rays),aperture,wave,waveR,exposure,haze,bokeh,.5,.85};
    }

    // Each mote: [x, y, z, size, r, g, b].
    public static double[][] motes(double u,double t){
        // Below .01 visibility an empty array is returned. The fixed seed regenerates the same 120
        // motes on every call, so only u and t move them; adding or reordering a nextDouble call
        // reshuffles every later mote.
        double show=smooth(.4,1.6,u)*(1-smooth(9.2,9.9,u)); if(show<.01) return new double[0][];
        double[][] out=new double[120][]; Random r=new Random(1225L);
        for(int i=0;i<out.length;i++){ double a=r.nextDouble()*Math.PI*2,rad=1.2+Math.pow(r.nextDouble(),.7)*8,h=r.nextDouble()*6,s=.08+r.nextDouble()*.12,phase=r.nextDouble()*10,size=.045+r.nextDouble()*.075;
            boolean gold=r.nextDouble()<.65;
            // Even and odd motes orbit in opposite directions, and height wraps within 0..6.
            a+=t*.04*(i%2==0?1:-1); double y=(h+t*s)%6;
            // Fading at both ends of the height range hides the wrap from 6 back to 0.
            double fade=smooth(0,.6,y)*(1-smooth(5.2,6,y)); double k=show*fade*(.55+.45*Math.sin(t*(1.5+r.nextDouble())+phase));
            out[i]=new double[]{Math.sin(a)*rad,.15+y,Math.cos(a)*rad,size,k*(gold?1:.82),k*(gold?.78:.9),k*(gold?.45:1)}; }
        return out; }

    /**
     * Scales a color by k that shifts from cool (.74,.86,1) to warm (1,.95,.86) as k rises from
     * .35 to .95.
     */
    public static double[] tint(double k){ double w=smooth(.35,.95,k); return new double[]{k*mix(.74,1,w),k*mix(.86,.95,w),k*mix(1,.86,w)}; }
    /**
     * Sits at PORTAL height before impact and 3.2 above ground afterwards. From FIST it moves to
     * just above the lead's fist and back by 9.2; a null lead keeps it above the ground.
     */
    public static double[] rayLight(double u,Pose lead,double gy){ if(u<IMPACT) return new double[]{0,PORTAL,0}; double[] above=new double[]{0,gy+3.2,0}; if(lead==null||u<FIST) return above; double[] f=fist(lead); double k=smooth(FIST,FIST+.4,u)*(1-smooth(8.2,9.2,u)); return new double[]{mix(above[0],f[0],k),mix(above[1],f[1]+.1,k),mix(above[2],f[2],k)}; }
    /**
     * Stepped light level from 0 to 15 over the timeline.
     */
    public static int lightLevel(double u){ if(u<.3||u>=9.4) return 0; if(u<IMPACT) return 12; if(u<4.5) return 15; if(u<FIST) return 10; if(u<8) return 13; return 9; }

    // Directional shade plus rim light for a surface normal.
    public static double[] shade(double nx,double ny,double nz,double px,double py,double pz,double[] cam,double u,double glow){
        // The view direction stays unnormalized only when the camera sits on the point.
        double vx=cam[0]-px, vy=cam[1]-py, vz=cam[2]-pz, vl=Math.sqrt(vx*vx+vy*vy+vz*vz);
        if(vl>1e-9){ vx/=vl; vy/=vl; vz/=vl; }
        double b=Math.min(1.5,beam(u));
        // The key light direction is (0,1,.15), normalized by sqrt(1.0225).
        double key=Math.max(0,(ny*1+nz*.15)/Math.sqrt(1.0225));
        double fill=Math.max(0,nx*vx+ny*vy+nz*vz);
        // Darkens points near the ground: .74 at y<=0, rising to full brightness at .75.
        double ao=.74+.26*smooth(0,.75,py);
        double c=(.52+.42*(.45+.55*Math.min(1,b))*key+.28*fill)*ao;
        // Glow acts as a floor, so emissive figures never shade darker than it.
        c=Math.max(c,glow);
        // The back light direction is (0,.6,-1), normalized by sqrt(1.36); the rim is strongest on
        // edges facing away from the camera.
        double back=Math.max(0,(ny*.6-nz)/Math.sqrt(1.36));
        double edge=Math.pow(1-Math.max(0,nx*vx+ny*vy+nz*vz),1.6);
        double rim=edge*(.3+.7*back)*(.18+.55*Math.min(1.2,b))+glow*.55;
        // Diffuse is clamped to 0..1 and rim to 0..1.2.
        return new double[]{clamp(c,0,1),clamp(rim,0,1.2)};
    }
}
