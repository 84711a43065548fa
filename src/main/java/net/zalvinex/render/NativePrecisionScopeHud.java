/*
 * Parses a JSON layout of named rectangles, images, keyframed opacity sequences and text keys once
 * per resource reload, then draws a scaled scope overlay from shared static state. frame() is the
 * per-frame update: it casts a ray along the view and records whether a block was hit, the hit
 * point, a rounded distance refreshed on an interval, and whether the hit lies inside a horizontal
 * danger radius, stamping the clock time of each change. render() only reads that state and turns
 * time since each stamp into opacities through alpha(). marked() freezes sampling, reset() clears
 * per-view state, and reload() also forces a fresh parse.
 */
package net.zalvinex.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvinex.ZalvinexMod;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

// Draws the precision scope overlay from the MW JSON layout, images and alpha sequences.
public final class NativePrecisionScopeHud {
    /**
     * Edges are in reference-layout units; render() translates to the screen centre first, so
     * top-level rects are centre-relative and child rects are relative to their coordinate box
     * centre.
     */
    private record Rect(float left,float right,float top,float bottom){float width(){return right-left;}float height(){return bottom-top;}}
    /**
     * alpha is the base opacity, font caps text height in layout units, and any align other than
     * "left" or "right" centres the text.
     */
    private record Node(Rect rect,float alpha,int font,String align){}
    private record Image(ResourceLocation texture,int width,int height){}
    /**
     * One keyframe: ramp to alpha over milliseconds, or, when snap is set, hold the previous value
     * for that time and then jump.
     */
    private record Step(float alpha,float milliseconds,boolean snap){}
    /**
     * duration matters only when loop is set; each element name maps to its steps in JSON order.
     */
    private record Sequence(float duration,boolean loop,Map<String,List<Step>> elements){}

    private static final ResourceLocation INVENTORY = ResourceLocation.fromNamespaceAndPath("zalvinex","textures/gui/precision_scope/hud_icon_equipment_spotter_scope.png");

    private static final Map<String,Node> NODES=new HashMap<>(),CHILDREN=new HashMap<>();
    private static final Map<String,Image> IMAGES=new HashMap<>();
    private static final Map<String,Sequence> SEQUENCES=new HashMap<>();
    private static final Map<String,String> TEXT_KEYS=new HashMap<>();
    /**
     * attempted means load() has run since the last reload and ready caches its result; open is
     * set on the first unpaused visible frame; fired freezes sampling after marked(); sampling is
     * false while the device is not fully aimed.
     */
    private static boolean attempted,ready,open,valid,danger,fired,sampling;
    private static ClientLevel world;
    private static LocalPlayer pawn;
    private static Vec3 target;
    private static int distance;
    /**
     * Clock stamps in milliseconds from now(); the -10000 start makes a distance refresh due at
     * once.
     */
    private static double stateAt,dangerAt,distanceAt=-10000D,markedAt=-10000D;
    /**
     * These defaults are overwritten by the adapter block once load() succeeds.
     */
    private static float dangerStart,referenceHeight=1080F,distanceRefresh=200F,rayRange=160F;
    private static double dangerRadius=32.512D;

    private NativePrecisionScopeHud(){}

    public static ResourceLocation inventoryIcon(){return INVENTORY;}

    /**
     * The rect array is read as left, right, top, bottom; missing alpha, fontSize and alignment
     * default to 1, 28 and centred, while a missing rect throws and fails the whole load.
     */
    private static void loadNodes(JsonObject source,Map<String,Node> result){
        for(Map.Entry<String,JsonElement>entry:source.entrySet()){
            JsonObject row=entry.getValue().getAsJsonObject();JsonArray r=row.getAsJsonArray("rect");
            result.put(entry.getKey(),new Node(new Rect(r.get(0).getAsFloat(),r.get(1).getAsFloat(),r.get(2).getAsFloat(),r.get(3).getAsFloat()),row.has("alpha")?row.get("alpha").getAsFloat():1F,row.has("fontSize")?row.get("fontSize").getAsInt():28,row.has("alignment")?row.get("alignment").getAsString():"center"));
        }
    }
    private static boolean load(){
        // Runs at most once per reload, so a failed parse keeps the HUD hidden until reload()
        // clears attempted.
        if(attempted)return ready;attempted=true;Minecraft mc=Minecraft.getInstance();
        try(BufferedReader reader=mc.getResourceManager().getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("zalvinex","mw/precision-scope.json")).openAsReader()){
            JsonObject data=JsonParser.parseReader(reader).getAsJsonObject();loadNodes(data.getAsJsonObject("nodes"),NODES);loadNodes(data.getAsJsonObject("childNodes"),CHILDREN);
            // Every listed texture must exist as a resource or the load fails; width and height
            // serve as both UV region and full texture size in image().
            for(Map.Entry<String,JsonElement>entry:data.getAsJsonObject("images").entrySet()){JsonObject row=entry.getValue().getAsJsonObject();ResourceLocation texture=ResourceLocation.parse(row.get("texture").getAsString());if(mc.getResourceManager().getResource(texture).isEmpty())throw new IOException("Missing scope image "+texture);IMAGES.put(entry.getKey(),new Image(texture,row.get("width").getAsInt(),row.get("height").getAsInt()));}
            for(Map.Entry<String,JsonElement>entry:data.getAsJsonObject("sequences").entrySet()){JsonObject row=entry.getValue().getAsJsonObject();Map<String,List<Step>>elements=new HashMap<>();for(Map.Entry<String,JsonElement>field:row.getAsJsonObject("elements").entrySet()){List<Step>steps=new ArrayList<>();for(JsonElement item:field.getValue().getAsJsonArray()){JsonObject s=item.getAsJsonObject();steps.add(new Step(s.get("value").getAsFloat(),s.get("milliseconds").getAsFloat(),s.get("snap").getAsBoolean()));}elements.put(field.getKey(),List.copyOf(steps));}SEQUENCES.put(entry.getKey(),new Sequence(row.get("milliseconds").getAsFloat(),row.get("loop").getAsBoolean(),Map.copyOf(elements)));}
            // The danger radius is converted to blocks: for example 1000 native units × 0.0254 m
            // per unit ÷ 1 m per block gives 25.4 blocks.
            data.getAsJsonObject("textKeys").entrySet().forEach(e->TEXT_KEYS.put(e.getKey(),e.getValue().getAsString()));JsonObject adapter=data.getAsJsonObject("adapter");referenceHeight=adapter.get("referenceHeight").getAsFloat();distanceRefresh=adapter.get("distanceRefreshMs").getAsFloat();rayRange=adapter.get("rayRangeBlocks").getAsFloat();dangerRadius=adapter.get("dangerNativeUnits").getAsDouble()*adapter.get("nativeUnitsToMeters").getAsDouble()/adapter.get("blockMeters").getAsDouble();
            // Checking every required name here lets render() dereference node(...).rect and the
            // child nodes without null checks.
            if(referenceHeight<=0F||distanceRefresh<=0F||rayRange<=0F||rayRange>256F||!Double.isFinite(dangerRadius)||dangerRadius<=0D)throw new IllegalArgumentException("Invalid scope adapter");ready=NODES.keySet().containsAll(Set.of("Reticle","TextBox","DistanceLabel","MetersLabel","CoordBoxX","CoordBoxY","CoordBoxZ","NoTargetText","DangerCloseText","MarkingDescription"))&&CHILDREN.keySet().containsAll(Set.of("Text","TextBox","TextDegreesSymbol"))&&SEQUENCES.keySet().containsAll(Set.of("Onfire","DangerCloseOn","DangerCloseOff","ShowNoTarget","HideNoTarget","ShowDistanceInMetersDisplay","HideDistanceInMetersDisplay"));if(!ready)throw new IllegalArgumentException("Missing required scope element/sequence");
        }catch(Exception failure){ready=false;LogUtils.getLogger().warn("Native precision scope HUD unavailable until resource reload",failure);}return ready;
    }
    /**
     * Hidden with no level or player, a dead or spectating player, an open screen, a camera other
     * than first person, or any of the other gating calls; while the targeting animation runs its
     * optics flag decides, otherwise the player must be using the designator whose "Reward" tag is
     * not "mortar_strike".
     */
    private static boolean viewOpen(){Minecraft mc=Minecraft.getInstance();LocalPlayer player=mc.player;if(mc.level==null||player==null||!player.isAlive()||player.isSpectator()||mc.screen!=null||TacticalClient.remote()||StreakPresentation.busy()||MgbEffects.interruptingControl()||mc.options.getCameraType()!=CameraType.FIRST_PERSON)return false;if(TargetingDeviceAnimations.active())return TargetingDeviceAnimations.opticsVisible();return player.isUsingItem()&&player.getUseItem().is(ZalvinexMod.DESIGNATOR.get())&&!player.getUseItem().getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getString("Reward").equals("mortar_strike");}
    /**
     * viewOpen() runs first, so the layout is parsed only once the scope would actually show.
     */
    public static boolean visible(){return viewOpen()&&load();}
    /**
     * Game ticks plus the partial tick at 50 ms each: tick 200 with partial 0.5 gives 10025 ms; 0
     * when no level exists.
     */
    private static double now(){Minecraft mc=Minecraft.getInstance();return mc.level==null?0D:(mc.level.getGameTime()+mc.getTimer().getGameTimeDeltaPartialTick(true))*50D;}

    /**
     * Walks the steps in order, subtracting each step's duration from the elapsed time;
     * zero-length steps apply their value instantly, and inside a step the value is held (snap) or
     * interpolated, e.g. one step to 1 over 200 ms from initial 0 gives 0.25 at 50 ms. Past the
     * last step the final value is clamped; an unknown sequence returns initial unchanged.
     */
    private static float alpha(String sequence,String element,double elapsed,float initial){Sequence s=SEQUENCES.get(sequence);if(s==null)return initial;double time=Math.max(0D,elapsed);if(s.loop&&s.duration>0F)time%=s.duration;float value=initial;for(Step step:s.elements.getOrDefault(element,List.of())){if(step.milliseconds<=0F){value=step.alpha;continue;}float fraction=Mth.clamp((float)(time/step.milliseconds),0F,1F);if(fraction<1F)return step.snap?value:Mth.lerp(fraction,value,step.alpha);value=step.alpha;time-=step.milliseconds;}return Mth.clamp(value,0F,1F);}
    /**
     * A hit/miss change restamps stateAt for the coordinate fades and makes the distance refresh
     * due on this same frame.
     */
    private static void validity(boolean next,double clock){if(valid!=next){valid=next;stateAt=clock;distanceAt=-10000D;}}

    /**
     * A new level or player clears all per-view state; while paused nothing is stamped, so fades
     * resume where they stopped.
     */
    public static void frame(){Minecraft mc=Minecraft.getInstance();if(!visible()){reset();return;}if(world!=mc.level||pawn!=mc.player){reset();world=mc.level;pawn=mc.player;}if(mc.isPaused())return;double clock=now();if(!open){open=true;dangerAt=clock;stateAt=clock;}
        // After a mark or during the firing animation the last sampled target stays on screen.
        if(fired||TargetingDeviceAnimations.precisionFiring())return;
        // Resuming sampling clears the danger flag and restamps dangerAt so the warning text
        // restarts from a known state.
        if(TargetingDeviceAnimations.active()&&!TargetingDeviceAnimations.precisionFullyAimed()){sampling=false;return;}if(!sampling){sampling=true;danger=false;dangerStart=0F;dangerAt=clock;}
        // The ray stops at collision shapes and any fluid. Danger compares horizontal squared
        // distance from the feet: a radius of 10 with the hit 6 east and 8 north gives 100 ≤ 100,
        // so danger.
        float partial=mc.getTimer().getGameTimeDeltaPartialTick(true);Vec3 from=pawn.getEyePosition(partial),to=from.add(pawn.getViewVector(partial).scale(rayRange));BlockHitResult hit=world.clip(new ClipContext(from,to,ClipContext.Block.COLLIDER,ClipContext.Fluid.ANY,pawn));validity(hit.getType()==HitResult.Type.BLOCK,clock);if(!valid){target=null;return;}target=hit.getLocation();boolean nextDanger=pawn.position().subtract(target).horizontalDistanceSqr()<=dangerRadius*dangerRadius;
        // When danger switches off, dangerStart captures the current DangerCloseOn opacity so the
        // Off sequence fades from that value rather than jumping. Distance is 3D from the feet,
        // rounded, and refreshed only every distanceRefresh ms.
        if(danger!=nextDanger){dangerStart=danger?alpha("DangerCloseOn","DangerCloseText",clock-dangerAt,1F):0F;danger=nextDanger;dangerAt=clock;}if(clock-distanceAt>=distanceRefresh){distance=(int)Math.round(pawn.position().distanceTo(target));distanceAt=clock;}}
    /**
     * A mark before any frame opened the view samples once first; markedAt then drives the
     * reticle's Onfire sequence.
     */
    public static void marked(){if(Minecraft.getInstance().level==null)return;if(!open)frame();markedAt=now();fired=true;}
    /**
     * Leaves the parsed layout in place; only reload() discards it.
     */
    public static void reset(){world=null;pawn=null;target=null;sampling=fired=danger=valid=open=false;dangerAt=stateAt=0D;distance=0;markedAt=distanceAt=-10000D;dangerStart=0F;}

    private static Node node(String name){return NODES.get(name);}
    /**
     * Flushing before and after confines the tint to this one blit, which stretches the whole
     * texture into the rounded rect.
     */
    private static void image(GuiGraphics graphics,String name,Rect r,float opacity){Image image=IMAGES.get(name);if(image==null||r==null||opacity<=0.002F)return;graphics.flush();graphics.setColor(1,1,1,Mth.clamp(opacity,0,1));graphics.blit(image.texture,Math.round(r.left),Math.round(r.top),Math.round(r.width()),Math.round(r.height()),0,0,image.width,image.height,image.width,image.height);graphics.flush();graphics.setColor(1,1,1,1);}    
    /**
     * Scale is min(fontSize, rect height) over the line height, then limited so the text fits the
     * width: font 28, rect 40×100, line height 9 and text width 20 give min(3.11, 5) = 3.11.
     * Opacity fills the top colour byte.
     */
    private static void text(GuiGraphics graphics,Node node,String value,float opacity,int rgb){if(node==null||value.isEmpty()||opacity<0.02F)return;Font font=Minecraft.getInstance().font;Rect r=node.rect;float scale=Math.min(node.font,r.height())/font.lineHeight;scale=Math.min(scale,r.width()/Math.max(1,font.width(value)));if(scale<=0F)return;float w=font.width(value)*scale;float x=node.align.equals("left")?r.left:node.align.equals("right")?r.right-w:(r.left+r.right-w)/2F,y=r.top+(r.bottom-r.top-font.lineHeight*scale)/2F;int color=(Math.round(Mth.clamp(opacity,0,1)*255F)<<24)|rgb;graphics.pose().pushPose();try{graphics.pose().translate(x,y,0F);graphics.pose().scale(scale,scale,1F);graphics.drawString(font,value,0,0,color,false);}finally{graphics.pose().popPose();}}
    /**
     * Falls back to the element name itself as the translation key when no text key is mapped.
     */
    private static String label(String element){return Component.translatable(TEXT_KEYS.getOrDefault(element,element)).getString();}

    /**
     * Scale is the smaller of height over referenceHeight and (width − 24) over 540: a 480×270 GUI
     * with reference 1080 gives min(0.25, 0.844) = 0.25.
     */
    public static void render(GuiGraphics graphics){if(!visible()||!open)return;double clock=now();float scale=Math.min(graphics.guiHeight()/referenceHeight,Math.max(1,graphics.guiWidth()-24)/540F);
        // GuiState restores blend and shader colour on exit, even if drawing throws.
        try(GuiState ignored=new GuiState(graphics)){graphics.pose().pushPose();try{graphics.pose().translate(graphics.guiWidth()/2F,graphics.guiHeight()/2F,0F);graphics.pose().scale(scale,scale,1F);
            Node reticle=node("Reticle");image(graphics,"overlay_spotter_scope_reticle",reticle.rect,alpha("Onfire","Reticle",clock-markedAt,reticle.alpha));
            // Elapsed 0 means only leading zero-length steps change the opacity; otherwise the
            // box, number and unit get 0.
            String distanceSequence=valid?"ShowDistanceInMetersDisplay":"HideDistanceInMetersDisplay";image(graphics,"overlay_spotter_scope_meter_text_box",node("TextBox").rect,alpha(distanceSequence,"TextBox",0D,0F));text(graphics,node("DistanceLabel"),valid?Integer.toString(distance):"-",alpha(distanceSequence,"DistanceLabel",0D,0F),0xFFFFFF);text(graphics,node("MetersLabel"),"M",alpha(distanceSequence,"MetersLabel",0D,0F),0xFFFFFF);
            // Child rects are drawn around each box's centre; coordinates truncate toward zero, so
            // −3.7 shows as −3, and "---" appears without a target.
            String targetSequence=valid?"HideNoTarget":"ShowNoTarget";for(int i=0;i<3;i++){String field="CoordBox"+"XYZ".charAt(i);Node box=node(field);float opacity=alpha(targetSequence,field,clock-stateAt,1F);if(opacity<=0.002F)continue;graphics.pose().pushPose();try{graphics.pose().translate((box.rect.left+box.rect.right)/2F,(box.rect.top+box.rect.bottom)/2F,0F);image(graphics,"overlay_spotter_scope_meter_text_box",CHILDREN.get("TextBox").rect,CHILDREN.get("TextBox").alpha*opacity);String value=target==null?"---":Integer.toString((int)(i==0?target.x:i==1?target.y:target.z));Node digits=CHILDREN.get("Text"),degrees=CHILDREN.get("TextDegreesSymbol");text(graphics,digits,value,digits.alpha*opacity,0xFFFFFF);text(graphics,degrees,"°",degrees.alpha*opacity,0xFFFFFF);}finally{graphics.pose().popPose();}}
            text(graphics,node("NoTargetText"),label("NoTargetText"),alpha(targetSequence,"NoTargetText",clock-stateAt,0F),0xF07363);
            // While danger holds, the On sequence starts from 1; afterwards the Off sequence
            // starts from the opacity captured in frame().
            text(graphics,node("DangerCloseText"),label("DangerCloseText"),danger?alpha("DangerCloseOn","DangerCloseText",clock-dangerAt,1F):alpha("DangerCloseOff","DangerCloseText",clock-dangerAt,dangerStart),0xF07363);
            // Drawn at a fixed opacity with no sequence.
            text(graphics,node("MarkingDescription"),label("MarkingDescription"),node("MarkingDescription").alpha,0xFFFFFF);
        }finally{graphics.pose().popPose();}}}
    /**
     * Clearing attempted and every map makes the next visible() call parse the layout again.
     */
    public static void reload(){reset();ready=attempted=false;NODES.clear();CHILDREN.clear();IMAGES.clear();SEQUENCES.clear();TEXT_KEYS.clear();}
    /**
     * Flushes before capturing so queued draws use the prior state, then forces standard blending
     * and white colour; close() restores the saved colour, blend factors and blend enable flag.
     */
    private static final class GuiState implements AutoCloseable{final GuiGraphics gui;final boolean blend;final float[] color;final int[] factors;GuiState(GuiGraphics g){gui=g;g.flush();blend=GL11.glIsEnabled(GL11.GL_BLEND);color=RenderSystem.getShaderColor().clone();factors=new int[]{GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB),GL11.glGetInteger(GL14.GL_BLEND_DST_RGB),GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA),GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA)};RenderSystem.enableBlend();RenderSystem.defaultBlendFunc();g.setColor(1,1,1,1);}@Override public void close(){gui.flush();gui.setColor(color[0],color[1],color[2],color[3]);RenderSystem.blendFuncSeparate(factors[0],factors[1],factors[2],factors[3]);if(blend)RenderSystem.enableBlend();else RenderSystem.disableBlend();}}
}
