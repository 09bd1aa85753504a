/*
 * Keeps per-particle slime state for blood drops in parallel arrays indexed by slot, so a particle
 * system can drive landing bounces, wall hits, airborne drift and surface spreading without
 * per-particle objects. Each tick, beginTick saves the previous squash/stretch scales and
 * recomputes them from any active bounce. bounce, attach and detach change the contact state that
 * beginTick and halfSize read. The static methods rewrite caller-owned velocity arrays in place.
 * Slots are reset with clear and moved with copy, which carries every array.
 */
package com.galvevo.extragore.particle.state.style;

import com.galvevo.extragore.particle.common.MathUtil;

public final class BloodSlimy {
    public static final float AIR_SCALE=0.7f;
    /**
     * A bounceLimit of -1 means not yet decided; a bounceStart or surfaceStart of -1 means no
     * active bounce or no surface contact.
     */
    private final int[]bounceCount,bounceLimit,bounceStart,bounceDuration,surfaceStart;private final float[]bounceStrength,pulseAmplitude,pulseFrequency,pulsePhase,scaleX,scaleY,previousScaleX,previousScaleY;private final double[]floorY;private final boolean[]fallingDrip;
    public BloodSlimy(int cap){bounceCount=new int[cap];bounceLimit=new int[cap];bounceStart=new int[cap];bounceDuration=new int[cap];surfaceStart=new int[cap];bounceStrength=new float[cap];pulseAmplitude=new float[cap];pulseFrequency=new float[cap];pulsePhase=new float[cap];scaleX=new float[cap];scaleY=new float[cap];previousScaleX=new float[cap];previousScaleY=new float[cap];floorY=new double[cap];fallingDrip=new boolean[cap];clear();}
    /**
     * v is smoothstepped first. Only pulseAmplitude sits behind the random check, so frequency and
     * phase are always set but have no effect while the amplitude stays zero.
     */
    public void initialize(int i,long seed,float v,float jiggle){clear(i);v=v*v*(3-2*v);if(v>=0.2f&&MathUtil.unit(seed,0,301L)<(.12+.46*v))pulseAmplitude[i]=.010f+.026f*v;pulseFrequency[i]=.18f-.07f*v+.03f*(float)MathUtil.unit(seed,0,303L);pulsePhase[i]=jiggle+(float)(MathUtil.unit(seed,0,305L)*Math.PI*2);}
    /**
     * Previous scales are saved before any change so scaleX and scaleY can interpolate within the
     * tick. The bounce is dropped once it runs out or the drop leaves dry air. For strength 1, X
     * widens to 1.50 as Y flattens to 0.62, then they swap to 0.78 and 1.44.
     */
    public void beginTick(int i,int age,boolean dryAir){previousScaleX[i]=scaleX[i];previousScaleY[i]=scaleY[i];if(dryAir&&!fallingDrip[i]&&bounceStart[i]>=0&&age-bounceStart[i]<bounceDuration[i]){float t=(float)(age-bounceStart[i])/bounceDuration[i];float s=bounceStrength[i];scaleX[i]=bounceScale(t,1.24f+.26f*s,.90f-.12f*s);scaleY[i]=bounceScale(t,.80f-.18f*s,1.18f+.26f*s);}else{scaleX[i]=scaleY[i]=1f;if(!dryAir||age-bounceStart[i]>=bounceDuration[i])bounceStart[i]=-1;}}
    /**
     * The limit is picked on first landing: 0 for a slow touch or a failed roll, otherwise 1 to 3.
     * Impact weighs vertical speed .78 and horizontal .22, so d=.108 and h=.056 give in=.5 and a
     * first-bounce strength of .85. Duration shrinks from 9 to 8 to 7 ticks.
     */
    public boolean bounce(int i,int age,long seed,float v,double floor,double[]vx,double[]vy,double[]vz){if(fallingDrip[i])return false;double d=Math.max(0,-vy[i]);double h=Math.sqrt(vx[i]*vx[i]+vz[i]*vz[i]);if(bounceLimit[i]<0)bounceLimit[i]=d<.018&&h<.006||MathUtil.unit(seed,0,307L)>=.35?0:1+Math.min(2,(int)(MathUtil.unit(seed,0,309L)*3));if(bounceCount[i]>=bounceLimit[i])return false;int c=bounceCount[i]++;float in=(float)Math.min(1,clamp((d-.018)/.18)*.78+clamp((h-.006)/.10)*.22);bounceStart[i]=age;bounceDuration[i]=Math.max(6,9-Math.min(c,2));floorY[i]=floor;bounceStrength[i]=(float)Math.max(0,Math.min(1,(.70+.30*in)*(1-.16*c/Math.max(1,bounceLimit[i]))));previousScaleX[i]=previousScaleY[i]=scaleX[i]=scaleY[i]=1f;bounce(i,age,seed,v,c+0,bounceLimit[i],in,h,vx,vy,vz);return true;}
    /**
     * Landing cancels any bounce and starts the growth clock that halfSize and surfaceGrowthBoost
     * read.
     */
    public void attach(int i,int age){surfaceStart[i]=age;bounceStart[i]=-1;fallingDrip[i]=false;previousScaleX[i]=previousScaleY[i]=scaleX[i]=scaleY[i]=1f;}
    /**
     * d marks a falling drip, which halfSize keeps at base size and bounce refuses.
     */
    public void detach(int i,boolean d){bounceStart[i]=surfaceStart[i]=-1;fallingDrip[i]=d;previousScaleX[i]=previousScaleY[i]=scaleX[i]=scaleY[i]=1f;}
    /**
     * An attached drop may grow to 1.4 times base, a free one to 1.54 times.
     */
    public float halfSize(int i,float base,int age,boolean slime,boolean surf,boolean grow){return halfSize(i,base,age,slime,grow,base*1.4f*(surf?1f:1.1f));}

    public float halfSize(int i,float base,int age,boolean adv,boolean grow,float maxHalf){return halfSize(i,base,age,adv,grow,maxHalf,1f);}
    // settled drops ease (with a slight overshoot) from the airborne size up to the expanded size
    public float halfSize(int i,float base,int age,boolean adv,boolean grow,float maxHalf,float growthSpeed){if(fallingDrip[i])return base;float f=.70f;if(adv){float g=Math.max(1.4f,maxHalf/Math.max(1e-4f,base));float t=grow&&surfaceStart[i]>=0?Math.min(1,(age-surfaceStart[i])*growthSpeed/5f):1f;t-=1f;float eased=t>=1f?1f:1f+2.70158f*t*t*t+1.70158f*t*t;f+=(g-.70f)*eased;}if(pulseAmplitude[i]==0)return Math.max(1e-4f,base*f);double phase=age*pulseFrequency[i]+pulsePhase[i];double wave=1+pulseAmplitude[i]*(adv?.70:1)*(.76*Math.sin(phase)+.24*Math.sin(phase*.57+1.35));return(float)Math.max(1e-4,base*f*wave);}
    /**
     * True while the size still changes: for a pulsing drop, or during the first five ticks after
     * attaching when growth is on.
     */
    public boolean surfaceAnimated(int i,int age,boolean grow){return pulseAmplitude[i]>0||grow&&surfaceStart[i]>=0&&age-surfaceStart[i]<=5;}
    /**
     * groundPop gives .036 at v=0 and .020 at v=1, less .003 for each bounce after the first. The
     * growth boost eases out from 0 to 26 over five ticks; after two ticks t=.4 gives
     * round(20.38)=20.
     */
    public double groundPop(int i,float v){v=v*v*(3-2*v);return .020+.016*(1-v)-.003*Math.max(0,bounceCount[i]-1);}public int surfaceGrowthBoost(int i,int age,boolean grow){if(!grow||surfaceStart[i]<0)return 0;float t=Math.min(1,Math.max(0,(age-surfaceStart[i])/5f));return Math.round(26*(1-(1-t)*(1-t)*(1-t)));}
    /**
     * floorY is NaN outside an active bounce. washTicks adds 35%, rounded, and never returns less
     * than body: 10 gives 14.
     */
    public float scaleX(int i,float p){return previousScaleX[i]+(scaleX[i]-previousScaleX[i])*p;}public float scaleY(int i,float p){return previousScaleY[i]+(scaleY[i]-previousScaleY[i])*p;}public double floorY(int i){return bounceStart[i]>=0?floorY[i]:Double.NaN;}public static int washTicks(int body){return Math.max(body,Math.round(body*1.35f));}
    /**
     * Restores the values meaning unlaunched: an undecided bounce limit, no bounce or contact,
     * unit scale, no pulse and an unset floor.
     */
    public void clear(int i){bounceDuration[i]=bounceCount[i]=0;bounceLimit[i]=bounceStart[i]=surfaceStart[i]=-1;bounceStrength[i]=pulseAmplitude[i]=pulseFrequency[i]=pulsePhase[i]=0;previousScaleX[i]=previousScaleY[i]=scaleX[i]=scaleY[i]=1;floorY[i]=Double.NaN;fallingDrip[i]=false;}
    public void clear(){for(int i=0;i<bounceCount.length;i++)clear(i);}
    public void copy(int s,int d){bounceCount[d]=bounceCount[s];bounceLimit[d]=bounceLimit[s];bounceStart[d]=bounceStart[s];bounceDuration[d]=bounceDuration[s];surfaceStart[d]=surfaceStart[s];bounceStrength[d]=bounceStrength[s];pulseAmplitude[d]=pulseAmplitude[s];pulseFrequency[d]=pulseFrequency[s];pulsePhase[d]=pulsePhase[s];scaleX[d]=scaleX[s];scaleY[d]=scaleY[s];previousScaleX[d]=previousScaleX[s];previousScaleY[d]=previousScaleY[s];floorY[d]=floorY[s];fallingDrip[d]=fallingDrip[s];}
    /**
     * bounceScale runs three phases over t in [0,1]: it eases out to squash by .18, eases to
     * stretch by .52, then smoothsteps back to 1.
     */
    private static float bounceScale(float t,float squash,float stretch){if(t<.18f)return lerp(1,squash,cubic(t/.18f));if(t<.52f)return lerp(squash,stretch,cubic((t-.18f)/.34f));t=(t-.52f)/.48f;return lerp(stretch,1,t*t*(3-2*t));}private static float cubic(float t){return 1-(1-t)*(1-t)*(1-t);}private static float lerp(float a,float b,float t){return a+(b-a)*t;}private static double clamp(double v){return Math.max(0,Math.min(1,v));}
    public static void air(int i,int age,float s,float j,double[]vx,double[]vy,double[]vz){air(i,age,s,j,vx,vy,vz,false);}
    /**
     * Horizontal speed decays by .905 and vertical speed by .975 each call, plus a small wobble
     * whose phase depends on age, s and j. Fresh particles skip the .03 horizontal cap so their
     * launch speed survives.
     */
    public static void air(int i,int age,float s,float j,double[]vx,double[]vy,double[]vz,boolean fresh){double t=(age+s*18)*.22+j;vx[i]=vx[i]*.905+Math.cos(t)*.00016;vz[i]=vz[i]*.905+Math.sin(t*1.11+.65)*.000136;vy[i]*=.975;if(!fresh)clampHorizontal(i,.03,vx,vz);}
    /**
     * Later bounces and the last one are weaker. For in=.5, v=0, c=0, m=1 and h=.056, up is .093
     * and then .0818 after the last-bounce cut, and out is .042 and then .0344, in a random
     * direction with small jitter.
     */
    public static void bounce(int i,int age,long seed,float v,int c,int m,float in,double h,double[]vx,double[]vy,double[]vz){v=v*v*(3-2*v);double e=1-v,t=c/Math.max(1.,m);double up=clamp((.050+.050*in+.018*e)*(1-.18*t),.040,.115);double out=Math.max(.018+.024*in+.012*e,h*(.42+.18*e));out=clamp(out*(1-.14*t),.016,.060);if(c+1>=m){up*=.88;out*=.82;}double ang=MathUtil.unit(seed,age,311)*Math.PI*2;vx[i]=Math.cos(ang)*out+(MathUtil.unit(seed,age,313)-.5)*.004;vz[i]=Math.sin(ang)*out+(MathUtil.unit(seed,age,315)-.5)*.004;vy[i]=up;clampHorizontal(i,.060+.018*e,vx,vz);}
    /**
     * Velocity is split into a part along the normal and a side part. A splat rebounds off the
     * wall and slides down; otherwise most normal speed is lost and the drop is pushed down at
     * least .022+.016e.
     */
    public static void wall(int i,int age,long seed,float v,double nx,double nz,double[]vx,double[]vy,double[]vz){v=v*v*(3-2*v);double e=1-v,in=vx[i]*nx+vz[i]*nz,side=-vx[i]*nz+vz[i]*nx;boolean splat=e>=.18&&MathUtil.unit(seed,age,317)<(.12+.44*e);double n,s,d;if(splat){double res=1-(.20+.65*v);double rest=(.24+.18*MathUtil.unit(seed,age,319))*(.88+.12*res);n=Math.max(Math.max(0,-in)*rest,.005+.013*MathUtil.unit(seed,age,321));side=side*(.68+.26*MathUtil.unit(seed,age,323))*(.90+.10*res)+(MathUtil.unit(seed,age,325)*2-1)*.024*(.5+.5*res);d=Math.min(0,vy[i])-(.006+.012*MathUtil.unit(seed,age,327));}else{n=Math.max(0,-in)*(.28+.18*e);side+=(MathUtil.unit(seed,age,329)*2-1)*.014;d=Math.min(vy[i],-.022-.016*e-MathUtil.unit(seed,age,331)*.01);}
    // For a unit normal this reverses the split, rebuilding world vx and vz.
    vx[i]=n*nx-side*nz;vz[i]=n*nz+side*nx;vy[i]=d;clampHorizontal(i,splat?.088+.015*e:.040+.012*e,vx,vz);}
    /**
     * Scales the horizontal vector down to length max while keeping its direction.
     */
    private static void clampHorizontal(int i,double max,double[]vx,double[]vz){double h=vx[i]*vx[i]+vz[i]*vz[i];if(h>max*max){double s=max/Math.sqrt(h);vx[i]*=s;vz[i]*=s;}}private static double clamp(double v,double min,double max){return Math.max(min,Math.min(max,v));}
    public static final double GRAVITY=.0272;
}
